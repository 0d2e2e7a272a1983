package com.calralia.osgi.worker

import com.calralia.build.ProjectTypeExtension
import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.worker.handler.ProjectHandlerRegistry
import org.gradle.workers.WorkAction

/**
 * Hands the subproject to the handler of its project type; without a type or a handler it is left
 * alone.
 */
abstract class ProjectWorker : WorkAction<WorkerParameters> {
    override fun execute() {
        val project = OSGiPlugin.projectsPool.getValue(parameters.projectName.get())
        val type = project.extensions.getByType(ProjectTypeExtension::class.java).type ?: return
        ProjectHandlerRegistry.instance.getHandler(type)?.handle(project)
    }
}
