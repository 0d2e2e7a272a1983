package com.calralia.osgi.data

import java.io.File
import java.io.IOException
import org.gradle.api.GradleException
import org.gradle.api.logging.Logging

/**
 * A binary bundle of a target platform, named by its Bundle-SymbolicName without directives.
 */
abstract class AbstractModule(val file: File, val manifest: OSGIManifest) {
    val name: String = manifest.getListEntry("Bundle-SymbolicName").firstOrNull()
        ?: throw IOException("${file.absolutePath} has no OSGi manifest")
    val exportedPackages: List<String> = manifest.exports
    private val dependencies = linkedSetOf<AbstractModule>()

    /** The files of this module alone. */
    protected abstract val classpath: List<File>

    fun getSymbolicName(): String = name

    /**
     * Resolves Require-Bundle, Fragment-Host and Import-Package in the order and with the skips of
     * ModuleDatabase.getModuleDependencies. A missing mandatory dependency throws when
     * failOnMissing is set, else it is logged as a warning.
     */
    fun computeDependencies(binaries: Map<String, AbstractModule>, binariesExports: Map<String, Set<AbstractModule>>, sourceExports: Map<String, Set<SourceModule>>, failOnMissing: Boolean) {
        val requiredBundles = manifest.requiredBundles
        requiredBundles.addAll(manifest.fragmentHost.map {
            if (it.packageName == "system.bundle") RequiredBundle("org.eclipse.osgi") else it
        })
        requiredBundles.filter { it.packageName != "system.bundle" }.forEach { bundle ->
            val binary = binaries[bundle.packageName]
            if (binary != null) addDependency(binary) else missing("Bundle", bundle, failOnMissing)
        }
        manifest.imports.filter { !exportedPackages.contains(it.packageName) && !JdkExports.exports(it.packageName) }.forEach { packageImport ->
            val binary = binariesExports[packageImport.packageName]?.first()
            if (binary != null) {
                addDependency(binary)
            } else if (sourceExports[packageImport.packageName] == null) {
                missing("Export", packageImport, failOnMissing)
            }
        }
    }

    private fun addDependency(module: AbstractModule) {
        if (module != this) dependencies.add(module)
    }

    private fun missing(kind: String, requirement: RequiredBundle, failOnMissing: Boolean) {
        if (requirement.isOptional) return
        val message = "OSGi-Plugin: Could not find required $kind: ${requirement.packageName} for: $name"
        if (failOnMissing) throw GradleException(message) else logger.warn(message)
    }

    /** The direct dependencies, or all that this module depends on when transitive is set. */
    fun getDependencies(transitive: Boolean): List<AbstractModule> {
        if (!transitive) return dependencies.toList()
        val found = linkedSetOf<AbstractModule>()
        val next = ArrayDeque(dependencies)
        while (next.isNotEmpty()) {
            val module = next.removeFirst()
            if (module != this && found.add(module)) next.addAll(module.dependencies)
        }
        return found.toList()
    }

    /** Absolute paths of this module's files, followed by those of all its dependencies when transitive is set. */
    fun getRequiredClasspathIncludingModule(transitive: Boolean): List<String> =
        (listOf(this) + if (transitive) getDependencies(true) else emptyList())
            .flatMap { it.classpath }.map { it.absolutePath }.distinct()

    val fullRuntimeClasspath: List<String>
        get() = getRequiredClasspathIncludingModule(true)

    override fun toString(): String = name

    companion object {
        private val logger = Logging.getLogger(AbstractModule::class.java)
    }
}
