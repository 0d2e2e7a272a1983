package com.calralia.osgi.worker

import com.calralia.osgi.OSGiPlugin
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.workers.WorkAction

/**
 * Applies the plugin pluginId to the subproject unless it has it, then requires the extension
 * that this plugin adds.
 */
abstract class AwaitExtension : WorkAction<AwaitExtension.Parameters> {
    interface Parameters : WorkerParameters {
        val pluginId: Property<String>
        val extensionName: Property<String>
    }

    override fun execute() {
        val project = OSGiPlugin.projectsPool.getValue(parameters.projectName.get())
        if (!project.plugins.hasPlugin(parameters.pluginId.get())) {
            project.plugins.apply(parameters.pluginId.get())
        }
        project.extensions.findByName(parameters.extensionName.get())
            ?: throw GradleException("Project ${project.name} has no extension ${parameters.extensionName.get()}")
    }
}
