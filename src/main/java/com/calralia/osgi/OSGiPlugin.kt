/*
 * Runs a staged analysis of every subproject when applied to the root project, reusing one Gradle
 * worker queue without isolation. Each stage submits workers and then awaits the queue, so a stage
 * starts only after the previous one has finished. The module database, project database and
 * subproject pool are created fresh in apply, held in the companion object, and cleared after the
 * last stage. A companion helper registers tasks that print classpaths.
 */
package com.calralia.osgi

import com.calralia.osgi.data.ModuleDatabase
import com.calralia.osgi.data.ProjectDatabase
import com.calralia.osgi.tasks.ClasspathPrinter
import com.calralia.osgi.worker.AwaitExtension
import com.calralia.osgi.worker.JdkWorker
import com.calralia.osgi.worker.ProjectDependenciesResolver
import com.calralia.osgi.worker.ProjectWorker
import com.calralia.osgi.worker.ResolveDependenciesWorker
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.logging.Logger
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.gradle.workers.WorkerExecutor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import javax.inject.Inject

class OSGiPlugin @Inject constructor(private val workerExecutor: WorkerExecutor) : Plugin<Project> {
    private lateinit var logger: Logger

    override fun apply(project: Project) {
        logger = project.logger
        logger.info("{}: Found OSGi-Root-Project: {}", PLUGIN_NAME, project.name)
        moduleDatabase = ModuleDatabase(logger)
        projectDatabase = ProjectDatabase(logger)
        // Keyed by subproject name, so a repeated name leaves only the last subproject in the
        // pool.
        projectsPool = ConcurrentHashMap<String, Project>()

        // Cache the subprojects in the pool and wait until each has its project type extension
        val workQueue = workerExecutor.noIsolation()
        project.subprojects.forEach { subProject ->
            subProject.plugins
            projectsPool[subProject.name] = subProject
            workQueue.submit(AwaitExtension::class.java) {
                projectName.set(subProject.name)
                pluginId.set("com.calralia.build.project-type-scanner")
                extensionName.set("projectType")
            }
        }
        // Blocks until every AwaitExtension worker is done, so no ProjectWorker starts before each
        // subproject has been waited on.
        workQueue.await()

        project.subprojects.forEach { subProject ->
            logger.debug("{}: Submitting '{}' for project '{}'", PLUGIN_NAME, ProjectWorker::class.java.name, subProject.name)
            subProject.plugins.apply(LifecycleBasePlugin::class.java)
            workQueue.submit(ProjectWorker::class.java) {
                projectName.set(subProject.name)
            }
        }

        // One JdkWorker, with no parameters set, runs in the same stage as the ProjectWorkers.
        workQueue.submit(JdkWorker::class.java) {
        }
        workQueue.await()

        // Runs on the calling thread once the second stage has finished, before module names are
        // handed to ResolveDependenciesWorker.
        moduleDatabase.computeBinaryDependencies()
        moduleDatabase.modulesIterator().iterator().forEach {
            workQueue.submit(ResolveDependenciesWorker::class.java) {
                projectName.set(it)
            }
        }
        workQueue.await()

        projectDatabase.projectsIterator().iterator().forEach {
            workQueue.submit(ProjectDependenciesResolver::class.java) {
                projectName.set(it)
            }
        }
        workQueue.await()

        // After apply returns, the shared databases and pool are empty.
        moduleDatabase.clear()
        projectDatabase.clear()
        projectsPool.clear()
    }

    companion object {
        /**
         * Reading these before apply first runs throws UninitializedPropertyAccessException.
         */
        lateinit var moduleDatabase: ModuleDatabase
        lateinit var projectDatabase: ProjectDatabase
        lateinit var projectsPool: ConcurrentMap<String, Project>

        const val PLUGIN_NAME = "OSGi-Plugin"

        /**
         * Registers one ClasspathPrinter task per map entry, named from its key. For example, the
         * key "runtime" gives the task "printRuntime" in group OSGi.
         */
        fun registerTasks(project: Project, classpath: Map<String, FileCollection>) = classpath.forEach { (name, path) ->
            project.tasks.register("print${name.capitalize()}", ClasspathPrinter::class.java) {
                group = "OSGi"
                description = "Displays the ${name} of project ${project.name}."
                pathName.set(name)
                this.classpath.from(path)
            }
        }

    }
}
