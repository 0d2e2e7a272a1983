/*
 * Registers a Gradle project as a command-line tool by applying the PDE Java plugin and recording
 * a CommandLineTool in the shared project database.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.data.CommandLineTool
import org.gradle.api.Project

class CommandLineToolHandler : ProjectHandler {
    override fun handle(project: Project) {
        project.plugins.apply(PDEJavaPlugin::class.java)
        OSGiPlugin.projectDatabase.addProject(CommandLineTool(project))
    }
}
