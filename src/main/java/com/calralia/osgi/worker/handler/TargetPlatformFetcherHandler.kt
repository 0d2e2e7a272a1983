/*
 * A target platform variant whose fetch step applies FetcherPlugin unless a plugin with id
 * "target-platform-fetcher" is already applied.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.targetplatform.FetcherPlugin
import org.gradle.api.Project

class TargetPlatformFetcherHandler : TargetPlatformHandler() {

    override fun fetch(project: Project) {
        if(!project.plugins.hasPlugin("target-platform-fetcher")) {
            project.plugins.apply(FetcherPlugin::class.java)
        }
    }

}
