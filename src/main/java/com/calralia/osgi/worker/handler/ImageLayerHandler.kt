/*
 * A target platform variant that fetches through the container-image plugin and reads its bundles
 * from the build directory's "jars" folder instead of the project directory.
 */
package com.calralia.osgi.worker.handler

import java.io.File
import org.gradle.api.Project

class ImageLayerHandler : TargetPlatformHandler() {

    override fun fetch(project: Project) {
        if(!project.plugins.hasPlugin("container-image")) {
            project.plugins.apply("com.calralia.build.container-image")
        }
    }

    override fun determineBundleDirectory(project: Project): File {
        return project.buildDir.resolve("jars")
    }
}
