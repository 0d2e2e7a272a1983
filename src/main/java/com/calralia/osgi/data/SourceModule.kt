package com.calralia.osgi.data

import com.calralia.osgi.worker.handler.ProjectHandler
import org.gradle.api.Project

/**
 * A bundle built from source by a subproject. Bundles are named after their folders.
 */
class SourceModule(project: Project) {
    val name: String = project.name
    val file = project.projectDir.resolve("META-INF/MANIFEST.MF")
    val manifest = OSGIManifest(file)
    val classPath: Classpath? = ProjectHandler.getClasspath(project)
    val projectPath: String = project.path
}
