/*
 * Fills one Gradle project's main and test dependency configurations from a shared OSGi module
 * database and the project's manifest, then sets the jar manifest's Class-Path and registers
 * classpath-printing tasks. execute looks the project up in OSGiPlugin.projectsPool and runs the
 * three resolve steps in order: sibling projects and binary modules, local Bundle-ClassPath jars,
 * and the jar task. Binary modules and local jars are scanned with ASM for interfaces that
 * exported or used classes depend on. Those interfaces decide which extra modules join the compile
 * classpath and which local jars move to the api configuration.
 */
package com.calralia.osgi.worker

import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.data.AbstractModule
import com.calralia.osgi.data.BinDirModule
import com.calralia.osgi.data.OSGIManifest
import com.calralia.osgi.worker.handler.ProjectHandler
import java.io.File
import java.io.IOException
import java.util.jar.JarFile
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.bundling.Jar
import org.gradle.workers.WorkAction
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes

abstract class ResolveDependenciesWorker : WorkAction<WorkerParameters> {

    override fun execute() {
        // Returns without changes when the name is missing from the project pool or has no module
        // in the database; both lookups use the same parameter.
        val project = OSGiPlugin.projectsPool[parameters.projectName.get()] ?: return
        val moduleDatabase = OSGiPlugin.moduleDatabase
        val projectManifest = moduleDatabase.getModule(parameters.projectName.get()) ?: return

        val sourceSets = project.extensions.getByType(SourceSetContainer::class.java)
        val mainSourceSet = sourceSets.getByName("main")
        val testSourceSet = sourceSets.getByName("test")
        // Adds the "sim" and "test" directories, resolved against the project directory, to the
        // test Java sources.
        testSourceSet.java.srcDir(setOf("sim", "test"))

        val apiConfiguration = project.configurations.getByName(mainSourceSet.apiConfigurationName)
        val implementationConfiguration = project.configurations.getByName(mainSourceSet.implementationConfigurationName)
        val testImplementationConfiguration = project.configurations.getByName(testSourceSet.implementationConfigurationName)
        val testRuntimeOnly = project.configurations.getByName(testSourceSet.runtimeOnlyConfigurationName)

        resolveProjectDependencies(project, projectManifest, implementationConfiguration, testImplementationConfiguration, testRuntimeOnly)
        resolveLocalLibraries(project, projectManifest, implementationConfiguration, apiConfiguration)
        resolveJars(project, projectManifest)

        registerPrintTasks(project, mainSourceSet, testSourceSet)
    }

    private fun resolveProjectDependencies(project: Project, projectManifest: OSGIManifest, implementationConfiguration: Configuration, testImplementationConfiguration: Configuration, testRuntimeOnly: Configuration) {
        // The lookup callback finds a project by name and applies the Java Library plugin to it,
        // so its main and test source sets exist before the loops below read them; unknown names
        // yield null.
        val moduleDependencies = OSGiPlugin.moduleDatabase.getModuleDependencies(project.name) { name -> project.rootProject.findProject(name)?.also { it.pluginManager.apply(JavaLibraryPlugin::class.java) } }
        // Each implementation project goes on implementation, and its test output also goes on
        // testImplementation so this project's tests can use its test classes.
        moduleDependencies.projectsForImplementation.forEach {
            val p = project.rootProject.project(it)
            implementationConfiguration.dependencies.add(
                project.dependencies.create(p)
            )

            val dependencySourceSets = p.extensions.getByType(SourceSetContainer::class.java)
            val dependencyTestSourceSet = dependencySourceSets.getByName("test")
            testImplementationConfiguration.dependencies.add(project.dependencies.create(dependencyTestSourceSet.output))
        }

        // Test-only projects get both their main and test output on testImplementation only.
        moduleDependencies.projectsForTests.forEach {
            val p = project.rootProject.project(it)
            testImplementationConfiguration.dependencies.add(
                project.dependencies.create(p)
            )

            val dependencySourceSets = p.extensions.getByType(SourceSetContainer::class.java)
            val dependencyTestSourceSet = dependencySourceSets.getByName("test")
            testImplementationConfiguration.dependencies.add(project.dependencies.create(dependencyTestSourceSet.output))
        }

        // Null when ProjectHandler has no classpath for this project; each listed library is
        // mapped to a File by resolveLibrary.
        val classpathBinaryArtifacts = ProjectHandler.getClasspath(project)?.libs?.map { resolveLibrary(project, it) }

        // The used packages are those both exported by some binary module and imported by this
        // manifest, e.g. exports {a, b} and imports {b, c} give {b}.
        val moduleDatabaseBinaryArtifacts = resolveCompileClasspath(moduleDependencies.binaries, moduleDependencies.binaries.map { it.exportedPackages }.flatten().toSet().intersect(projectManifest.imports.map { it.packageName }))

        // The union drops duplicate paths between the two sources; without a handler classpath
        // only the database artifacts are used.
        val binaryArtifacts = classpathBinaryArtifacts?.let {
            moduleDatabaseBinaryArtifacts.union(classpathBinaryArtifacts)
        } ?: moduleDatabaseBinaryArtifacts

        implementationConfiguration.dependencies.add(
            project.dependencies.create(
                project.files(binaryArtifacts)
            )
        )

        // Test compile sees each test binary's required classpath, while test runtime gets its
        // full runtime classpath.
        testImplementationConfiguration.dependencies.add(project.dependencies.create(project.files(moduleDependencies.binariesForTests.map { it.getRequiredClasspathIncludingModule(false) })))
        testRuntimeOnly.dependencies.add(project.dependencies.create(project.files(moduleDependencies.binariesForTests.map { it.fullRuntimeClasspath })))
        if (moduleDependencies.junit4) {
            addJUnit4(project, testImplementationConfiguration)
        }
    }

    /**
     * Adds every module's required classpath, then, for modules other than BinDirModule, scans the
     * module jar for interfaces implemented by classes in the used packages and recurses into that
     * module's dependencies with those interfaces' packages. For example, x.A in module M
     * implementing y.I pulls M's dependencies in again with packages {y}. The recursion stops for
     * a module once no interface packages are found. The result can hold duplicates.
     */
    private fun resolveCompileClasspath(modules: Set<AbstractModule>, usedPackages: Set<String>): List<String> {
        val retval = mutableListOf<String>()

        modules.forEach { module ->
            retval.addAll(module.getRequiredClasspathIncludingModule(false))

            if (module !is BinDirModule) {
                // ASM returns internal names such as "y/I", which getPackage turns into "y".
                val interfaces = superInterfacesOfExportedClasses(module.file, module.exportedPackages.intersect(usedPackages))
                val interfacePackages = interfaces.map { getPackage(it) }.toSet()
                if (interfacePackages.isNotEmpty()) {
                    retval.addAll(
                        resolveCompileClasspath(module.getDependencies(false).toSet(), interfacePackages)
                    )
                }
            }
        }

        return retval
    }

    /**
     * Iterates over the given jar and all contained class files to find all
     * super interfaces of exported classes.
     */
    private fun superInterfacesOfExportedClasses(file: File, usedPackages: Set<String>): Set<String> {
        // The jar is closed by use even when ASM throws on a malformed class.
        return JarFile(file).use { jar ->
            val entries = jar.entries()

            val exportedInterfaces = mutableSetOf<String>()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val name = entry.name
                if (name.endsWith(".class")) {
                    // Entry names use '/', so getPackage turns "a/b/C.class" into "a.b".
                    val inExportedPackage = usedPackages.contains(getPackage(name))
                    if (inExportedPackage) {
                        val reader = ClassReader(jar.getInputStream(entry))
                        // Only directly declared interfaces are listed, not those inherited
                        // through superclasses or superinterfaces.
                        val interfaces = reader.interfaces
                        if (interfaces.isNotEmpty()) {
                            exportedInterfaces.addAll(interfaces)
                        }
                    }
                }
            }

            exportedInterfaces
        }
    }

    /**
     * "a/b/C.class" becomes "a.b.C" and then "a.b"; a name without a dot, such as "C.class", gives
     * "" for the default package.
     */
    private fun getPackage(className: String): String {
        return className
            .removeSuffix(".class")
            .replace('/', '.')
            .let {
                if (it.contains('.')) it.substringBeforeLast('.') else ""
            }
    }

    private fun resolveLocalLibraries(project: Project, projectManifest: OSGIManifest, implementation: Configuration, apiConfiguration: Configuration) {
        // "." stands for the bundle itself and is skipped; paths get platform separators, and
        // files that do not exist are dropped.
        val localLibsPath = projectManifest.getListEntry("Bundle-ClassPath").filter { it != "." }
        val localLibsFileCollection = project.files(localLibsPath.map { it.replace('/', File.separatorChar) }).filter { it.exists() }.toList()
        // A jar counts as exported when any file entry's parent directory, written with dots, is a
        // package the manifest exports, e.g. "com/x/Foo.class" gives "com.x". Root-level entries
        // are skipped because their parent would be null.
        val exported = localLibsFileCollection.filter {
            try {
                JarFile(it).use { jar ->
                    jar.entries().asSequence()
                        .filter { !it.isDirectory }
                        .filter { it.name.contains('/') }
                        .map { File(it.name).parent.replace(File.separatorChar, '.') }
                        .toSet().any { projectManifest.exports.contains(it) }
                }
            } catch (e: IOException) {
                // Read failures are rethrown as a GradleException that names the jar.
                throw GradleException("Could not read .jar file ${it.absolutePath}", e)
            }
        }
        // Collects the superinterfaces of every interface type in the exported jars, across all
        // their packages, as ASM internal names.
        val exportedInterfaces = exported.map { jar ->
            JarFile(jar).use { jarFile ->
                val entries = jarFile.entries()

                val exportedInterfaces = mutableSetOf<String>()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    if (name.endsWith(".class")) {
                        val reader = ClassReader(jarFile.getInputStream(entry))
                        val isInterface = (reader.access and Opcodes.ACC_INTERFACE) != 0
                        if (isInterface) {
                            val interfaces = reader.interfaces
                            if (interfaces.isNotEmpty()) {
                                exportedInterfaces.addAll(interfaces)
                            }
                        }
                    }
                }

                exportedInterfaces
            }
        }.flatten()
        // A remaining jar that defines one of those superinterfaces must also be visible to
        // consumers, so it joins the exported set.
        val toAlsoExport = localLibsFileCollection.minus(exported).filter { jar ->
            JarFile(jar).use { jarFile ->
                val entries = jarFile.entries()

                entries.asSequence()
                    .filter { it.name.endsWith(".class") }
                    .any { entry ->
                        exportedInterfaces.contains(entry.name.dropLast(6)) //Drop .class
                    }
            }
        }

        // Jars neither exported nor needed by exported interfaces stay on implementation; the rest
        // go on api below.
        implementation.dependencies.add(
            project.dependencies.create(
                project.files(
                    localLibsFileCollection.minus(exported).minus(toAlsoExport)
                )
            )
        )

        apiConfiguration.dependencies.add(
            project.dependencies.create(
                project.files(
                    exported.plus(toAlsoExport)
                )
            )
        )
    }

    companion object {
        /**
         * Adds the fixed junit:junit coordinate using Gradle's map notation.
         */
        fun addJUnit4(project: Project, testImplementationConfiguration: Configuration) {
            project.logger.debug("Adding JUnit 4 classpath container to ${project.name}")
            testImplementationConfiguration.dependencies.add(
                project.dependencies.create(mapOf(
                    "group" to "junit",
                    "name" to "junit",
                    "version" to "4.13.1"
                ))
            )
        }

        /**
         * Hands the four main and test classpaths, keyed by name, to OSGiPlugin.registerTasks.
         */
        fun registerPrintTasks(project: Project, mainSourceSet: SourceSet, testSourceSet: SourceSet) =
            OSGiPlugin.registerTasks(
                project,
                    mapOf(
                        "compileClasspath" to mainSourceSet.compileClasspath,
                        "runtimeClasspath" to mainSourceSet.runtimeClasspath,
                        "testCompileClasspath" to testSourceSet.compileClasspath,
                        "testRuntimeClasspath" to testSourceSet.runtimeClasspath
                    )
                )

        /**
         * A leading "/" names a path inside another project: "/core/lib/a.jar" resolves
         * "lib/a.jar" against project core's directory. Any other string becomes a File as given.
         */
        fun resolveLibrary(project: Project, library: String): File {
            return if (library.startsWith("/")) {
                val normalizedPath = library.removePrefix("/")
                val projectName = normalizedPath.substringBefore("/")
                val projectDir = project.rootProject.project(projectName).projectDir
                val path = normalizedPath.substringAfter("/")
                projectDir.resolve(path);
            } else {
                File(library)
            }
        }
    }

    private fun resolveJars(project: Project, projectManifest: OSGIManifest) {
        // The action runs lazily, only when the jar task is configured, so the manifest is read at
        // that time.
        project.tasks.named("jar", Jar::class.java).configure {
            manifest {
                // Every Bundle-ClassPath entry, including ".", is copied space-separated, as Class-Path requires.
                attributes.put("Class-Path", projectManifest.getListEntry("Bundle-ClassPath").joinToString(" "))
            }
        }
    }

}
