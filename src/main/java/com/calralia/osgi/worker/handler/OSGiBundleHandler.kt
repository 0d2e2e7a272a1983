/*
 * Sets up an OSGi source bundle by applying the PDE Java plugin, creating the "osgi" extension and
 * then recording a SourceModule in the shared module database.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.pdejava.PDEJavaPlugin
import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.data.SourceModule
import com.calralia.osgi.extension.OSGiBundleExtension
import java.io.IOException
import org.gradle.api.GradleException
import org.gradle.api.Project

class OSGiBundleHandler : ProjectHandler {
    override fun handle(project: Project) {
        project.plugins.apply(PDEJavaPlugin::class.java)
        project.extensions.create("osgi", OSGiBundleExtension::class.java, project)
        try {
            OSGiPlugin.moduleDatabase.addModule(SourceModule(project))
        } catch (e: IOException) {
            // An IOException from building the SourceModule is rethrown as a GradleException that
            // names the project and keeps the cause.
            throw GradleException("Could not read MANIFEST.MF for subProject: ${project.name}, because: ${e.message}", e)
        }
    }
}
