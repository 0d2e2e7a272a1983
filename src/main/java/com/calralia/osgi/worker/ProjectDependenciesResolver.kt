/*
 * Gives a command line tool subproject Gradle dependencies taken from its .classpath, reading
 * OSGiPlugin's shared projectsPool and moduleDatabase. Project entries become project dependencies
 * or else a binary's files. Lib entries become files, replaced by a platform binary's files when
 * the file name matches one. A JUnit container adds JUnit 4 for tests. A name missing from the
 * pool, or a project without a .classpath, is skipped without error.
 */
package com.calralia.osgi.worker

import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.worker.handler.ProjectHandler
import org.gradle.api.GradleException
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.workers.WorkAction

/**
 * Wires a command line tool from its .classpath, once the bundles are resolved.
 */
abstract class ProjectDependenciesResolver : WorkAction<WorkerParameters> {

    override fun execute() {
        val project = OSGiPlugin.projectsPool[parameters.projectName.get()] ?: return
        val classpath = ProjectHandler.getClasspath(project) ?: return
        val moduleDatabase = OSGiPlugin.moduleDatabase

        val sourceSets = project.extensions.getByType(SourceSetContainer::class.java)
        val mainSourceSet = sourceSets.getByName("main")
        val testSourceSet = sourceSets.getByName("test")
        val implementation = project.configurations.getByName(mainSourceSet.implementationConfigurationName)
        // Every classpath entry goes to main implementation; only JUnit goes to test
        // implementation.
        val testImplementation = project.configurations.getByName(testSourceSet.implementationConfigurationName)

        // Subprojects come first, then binaries of that symbolic name.
        classpath.projectDependencies.forEach { name ->
            val dependencyProject = project.rootProject.findProject(name)
            if (dependencyProject != null) {
                implementation.dependencies.add(project.dependencies.create(dependencyProject))
            } else {
                // An entry that names neither a subproject nor a binary stops the build, and
                // CommandLineToolTest matches this message.
                val binary = moduleDatabase.searchBinariesForProject(name)
                    ?: throw GradleException("OSGi-Plugin: Could not resolve project dependency of ${project.name} to project $name")
                // Not transitive: only the binary's own files, without those of its dependencies.
                implementation.dependencies.add(project.dependencies.create(project.files(binary.getRequiredClasspathIncludingModule(false))))
            }
        }

        // A lib that is a binary of the target platforms brings that binary's classpath.
        classpath.libs.forEach { lib ->
            val file = ResolveDependenciesWorker.resolveLibrary(project, lib)
            // The lookup is by file name alone: lib named.jar matches platform jar named.jar and
            // brings that module's files; with no match, the resolved file itself is used.
            val files = moduleDatabase.searchBinariesForFilename(file.name)?.getRequiredClasspathIncludingModule(false) ?: listOf(file)
            implementation.dependencies.add(project.dependencies.create(project.files(files)))
        }

        if (classpath.hasJUnitClasspathContainer()) {
            ResolveDependenciesWorker.addJUnit4(project, testImplementation)
        }

        ResolveDependenciesWorker.registerPrintTasks(project, mainSourceSet, testSourceSet)
    }
}
