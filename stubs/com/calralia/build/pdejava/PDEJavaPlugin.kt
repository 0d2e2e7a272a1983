// Stand-in for the PDE Java plugin of the calralia build tools, which are not served here. It
// applies java-library and takes the main Java sources from the .classpath's src folders.
package com.calralia.build.pdejava

import com.calralia.osgi.worker.handler.ProjectHandler
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.tasks.SourceSetContainer

class PDEJavaPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.plugins.apply(JavaLibraryPlugin::class.java)
        val src = ProjectHandler.getClasspath(project)?.src ?: return
        project.extensions.getByType(SourceSetContainer::class.java).getByName("main").java.setSrcDirs(src)
    }
}
