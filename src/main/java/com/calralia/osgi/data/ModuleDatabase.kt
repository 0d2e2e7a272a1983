package com.calralia.osgi.data

import com.calralia.osgi.OSGiPlugin
import java.io.File
import java.io.IOException
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.Logger

/**
 * Builds an internal database with all necessary data to scan,
 * check and map the dependencies of all modules
 */
class ModuleDatabase(private val logger: Logger){
    private val modules:ConcurrentHashMap<String, SourceModule> = ConcurrentHashMap()
    private val modulesExports:ConcurrentHashMap<String, Set<SourceModule>> = ConcurrentHashMap()
    private val binaries: ConcurrentHashMap<String, AbstractModule> = ConcurrentHashMap()
    private val binariesExports:ConcurrentHashMap<String, Set<AbstractModule>> = ConcurrentHashMap()
    /**
     * Adds all necessary data of a module to the module database.
     * The Data that is mapped and stored is
     * - Name (Value of Bundle-Symbolic-Name attribute)
     * - Exports (List of packages that are exported)
     *
     * @param module Source Module to be added
     */
    fun addModule(module: SourceModule){
        // A second source module with the same name throws before anything is stored, so the first
        // module and its exports stay as they were.
        val existingModule = modules[module.name] // Problem multiple Parts of Bundle?
        if (existingModule != null){
            throw GradleException("Duplicate module ${module.name} found ${module.file.absolutePath}. Other module is ${existingModule.file.absolutePath}.")
        }
        modules[module.name] = module
        // A package exported by several source modules keeps every exporter and only logs a
        // warning; lookups later use the first one registered.
        module.manifest.exports.forEach { export ->
            modulesExports.compute(export) { _, v ->
                return@compute if (v != null) {
                    val set = v + module
                    logger.warn("${module.manifest.getEntry("Bundle-SymbolicName")} exports $export which is already registered and exported from ${v.map { it.name }}")
                    set
                } else {
                    setOf(module)
                }
            }
        }
        logger.info("{}: Added: {} as bundle to the Module-Database", OSGiPlugin.PLUGIN_NAME, module.name)
        // A binary with the same name as this source module only triggers a warning, while a
        // duplicate source module throws.
        val existingBinary = binaries[module.name]
        if (existingBinary != null){
            logger.warn("{}: Duplicate module {} found in {}.", OSGiPlugin.PLUGIN_NAME, module.name, existingBinary.file.absolutePath)
        }
    }

    /**
     * Return the Bundle-SymbolicName of all modules's
     * Parts of a Bundle are counted as 1 module
     *
     * @return Enum of Strings contains Bundle-SymbolicName
     */
    fun modulesIterator(): Enumeration<String> {
        // This is a live view of the map's keys, and it reflects modules added or cleared while it
        // is being iterated.
        return modules.keys()
    }

    /**
     * Return the Manifest of a Module by Name
     *
     * @param moduleName Name of the Module, Parts of a Bundle are counted as 1 Bundle
     * @return Manifest of Module, null if not found
     */
    fun getModule(moduleName: String): OSGIManifest? {
        return modules[moduleName]?.manifest
    }

    /**
     * Adds binary modules (jar files or directories) to the internal Database.
     *
     * @param files Locations of the binary modules. Each must contain a valid OSGI-manifest
     * @throws IOException if a location is neither a file nor a directory, or a module is a duplicate
     */
    @Throws(IOException::class)
    fun addBinaryModules(vararg files: File){
        files.forEach {
            val newModule = if(it.isFile){
                JarModule(it)
            } else if(it.isDirectory){
                BinDirModule(it, true)
            } else {
                // A path that does not exist is neither a file nor a directory and ends up here.
                // Files handled earlier in the same call stay added.
                throw IOException("Don't know how to handle ${it.absolutePath}")
            }
            // Exports are recorded before the duplicate-name check below runs.
            for(export in newModule.exportedPackages) {
                binariesExports.compute(export){ _, v ->
                    return@compute if(v != null){
                        val set = v + newModule
                        logger.warn("${newModule.name} exports package $export which is already exported from $v")
                        set
                    } else {
                        setOf(newModule)
                    }
                }
            }
            val existingBinary = binaries[newModule.name] // Problem multiple Parts of Bundle?
            if (existingBinary != null){
                throw IOException("Duplicate module ${newModule.name} found ${newModule.file.absolutePath}. Other module is ${existingBinary.file.absolutePath}.")
            }
            binaries[newModule.name] = newModule
        }
        logger.info("{}: Added binary modules to the Module-Database", OSGiPlugin.PLUGIN_NAME)
    }


    fun computeBinaryDependencies() {
        binaries.values.forEach {
            // Each binary is resolved only against other binaries and their exports, with no
            // source modules.
            it.computeDependencies(binaries, binariesExports, emptyMap(), false)
        }
    }

    /**
     * Returns the dependencies from one Module to another returned as ModuleDependencies
     * Search order for each dependency is:
     * - Bundle-Required
     * - Binary Modules
     * - Modules
     * - Error
     *
     * @param moduleName Name of the module to be checked
     * @return ModuleDependencies(Name of the module and a list of JarDependencies and/or Modules)
     * @throws GradleException if any dependency fails, or moduleName could not be found
     */
    @Throws(GradleException::class)
    fun getModuleDependencies(moduleName: String, resolver: (String) -> Project?): ModuleDependencies {
        val module: SourceModule = modules[moduleName]
            ?: throw GradleException("Module $moduleName could not be found.")
        val myManifest = module.manifest
        val myDependencies = ModuleDependencies()

        val requiredBundles = myManifest.requiredBundles
        // Fragment hosts are resolved like required bundles. A host of system.bundle is mapped to
        // org.eclipse.osgi so that it can be found among the binaries.
        requiredBundles.addAll(myManifest.fragmentHost.map {
            if(it.packageName == "system.bundle"){
                RequiredBundle("org.eclipse.osgi")
            } else it
        })
        // Add single Dependencies like JarDependencies or Modules
        requiredBundles.forEach { bundle ->
            when {
                // A direct requirement on system.bundle needs no dependency and is skipped.
                bundle.packageName == "system.bundle" -> {
                    return@forEach
                }
                else -> {
                    // Binaries are searched before source modules. A bundle found in neither is
                    // ignored when optional and fails the build when mandatory.
                    val requiredBundle = searchBinariesForBundle(bundle)
                    if (requiredBundle != null) {
                            myDependencies.addBinary(requiredBundle)
                    } else {
                        val targetBundle =  searchProjectsForBundle(bundle)
                        if(targetBundle != null){
                            myDependencies.addProject(targetBundle)
                        } else if(!bundle.isOptional) {
                            throw GradleException("OSGi-Plugin: Could not find required Bundle: ${bundle.packageName} for: $moduleName in Module-Database")
                        }
                    }
                }
            }
        }

        // Check for Dependencies like JarDependencies or Modules
        myManifest.imports.forEach { packageImport ->
            when {
                // A package the module exports itself gets no dependency, even if another module
                // also exports it.
                myManifest.exports.contains(packageImport.packageName) -> {
                    // Packages that are imported and exported at once are only reported, not resolved
                    logger.warn("$moduleName: is importing and exporting the same package ${packageImport.packageName}")
                }
                JdkExports.exports(packageImport.packageName) -> {  // Packages exported by the JDK need no dependency
                    return@forEach
                }
                else -> {
                    // Binaries take precedence over source modules that export the same package.
                    val requiredExport = searchBinariesForExport(packageImport.packageName)
                    if (requiredExport != null) {
                        myDependencies.addBinary(requiredExport)
                    } else {
                        val targetExport = searchModulesForExport(packageImport.packageName)
                        if (targetExport != null) {
                            myDependencies.addProject(targetExport)
                        } else if (!packageImport.isOptional) {
                            throw GradleException("OSGi-Plugin: Couldn't find required Export: ${packageImport.packageName} for: $moduleName in module database")
                        }
                    }
                }
            }
        }

        // Check for Dependencies on Tests
        module.classPath?.projectDependencies?.forEach { targetModuleProjectName ->
            val toDependOn = modules[targetModuleProjectName]
            if (toDependOn != null) {
                myDependencies.addProjectForTests(toDependOn.projectPath)
            } else {
                val binary = binaries[targetModuleProjectName]
                if (binary != null) {
                    myDependencies.addBinaryForTests(binary)
                } else {
                    val project = resolver(targetModuleProjectName)
                    if (project != null) {
                        myDependencies.addProjectForTests(project.path)
                    } else {
                        throw GradleException("OSGi-Plugin: Could not resolve project dependency of ${module.name} to project $targetModuleProjectName")
                    }
                }
            }
        }

        // Check for JUnit References
        myDependencies.junit4 = module.classPath?.hasJUnitClasspathContainer() ?: false

        return myDependencies
    }

    private fun searchProjectsForBundle(bundle: RequiredBundle): String? {
        return modules[bundle.packageName]?.projectPath
    }

    /**
     * Tries to find a BinaryModule that fulfills the
     * Requirements of a RequiredBundle
     *
     * @param requiredBundle The Dependency of a Module
     * @return The Module that does fulfill or null
     */
    private fun searchBinariesForBundle(requiredBundle: RequiredBundle): AbstractModule? {
        // This matches on the symbolic name, not the map key. If several binaries share that name,
        // which one is returned depends on map iteration order.
        binaries.values.forEach {
            if (it.getSymbolicName() == requiredBundle.packageName) {
                return it
            }
        }
        return null
    }

    /**
     * Searches the name of a project / task within
     * the module database and returns the BinaryModule
     * that has the same symbolic name.
     */
    internal fun searchBinariesForProject(projectName: String): AbstractModule? {
        return binaries[projectName]
    }

    fun searchBinariesForFilename(filename: String): AbstractModule?{
        binaries.values.forEach {
            // This matches on the file name alone, so two binaries in different directories with
            // the same name are ambiguous. The first one found is returned.
            if(it.file.name == filename) return it
        }
        return null
    }

    /**
     * Searches all BinaryModule for a specific export
     *
     * @return BinaryModule that has this export, null if export not found
     */
    private fun searchBinariesForExport(export: String): AbstractModule? {
        // The set keeps insertion order, so the first module that registered this package wins.
        return binariesExports[export]?.first()
    }

    /**
     * Searches all Modules for a specific export
     *
     * @return Module that has this export, null if export not found
     */
    private fun searchModulesForExport(export: String): String? {
        return modulesExports[export]?.first()?.projectPath
    }

    fun clear(){
        modules.clear()
        modulesExports.clear()
        binaries.clear()
        binariesExports.clear()
    }

}
