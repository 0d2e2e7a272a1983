// Stand-in for the target platform fetcher of the calralia build tools, which is not served here.
// The real one downloads a target platform from a repository server into jars/; this one does
// nothing, so jars/ holds what is already there.
package com.calralia.build.targetplatform

import org.gradle.api.Plugin
import org.gradle.api.Project

class FetcherPlugin : Plugin<Project> {
    override fun apply(project: Project) {
    }
}
