// Stand-in for the project type scanner of the calralia build tools (plugin id
// com.calralia.build.project-type-scanner), which are not served here. It reads the type off the
// subproject's folder and adds it as the extension `projectType`.
package com.calralia.build

import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

open class ProjectTypeExtension(val type: ProjectType?)

class ProjectTypeScanner : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("projectType", ProjectTypeExtension::class.java, scan(project.projectDir))
    }

    // First match wins; null when the folder has no marker of any type.
    private fun scan(dir: File): ProjectType? = when {
        dir.listFiles { f: File -> f.isFile && f.extension == "target" }.orEmpty().isNotEmpty() -> ProjectType.TARGET_PLATFORM_FETCHER
        dir.resolve("jars").isDirectory -> ProjectType.TARGET_PLATFORM
        dir.resolve("Dockerfile").isFile -> ProjectType.IMAGE_LAYER
        dir.resolve("META-INF/MANIFEST.MF").isFile -> if (dir.name.endsWith(".tests")) ProjectType.TEST_BUNDLE else ProjectType.BUNDLE
        dir.resolve(".classpath").isFile -> ProjectType.CLT
        else -> null
    }
}
