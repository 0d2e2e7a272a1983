// Stand-in for the container image plugin of the calralia build tools (plugin id
// com.calralia.build.container-image), which is not served here. The real one builds container
// images whose bundles land in build/jars; this one does nothing, so build/jars holds what is
// already there.
package com.calralia.build

import org.gradle.api.Plugin
import org.gradle.api.Project

class ContainerImagePlugin : Plugin<Project> {
    override fun apply(project: Project) {
    }
}
