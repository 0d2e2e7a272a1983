/*
 * Maps each ProjectType to the handler that sets up projects of that type, with one shared
 * instance that starts with six entries.
 */
package com.calralia.osgi.worker.handler

import com.calralia.build.ProjectType
import java.util.HashMap

class ProjectHandlerRegistry {
    private val registry = HashMap<ProjectType, ProjectHandler>(6)

    init {
        registerHandler(ProjectType.CLT, CommandLineToolHandler())
        registerHandler(ProjectType.TARGET_PLATFORM, TargetPlatformHandler())
        registerHandler(ProjectType.TARGET_PLATFORM_FETCHER, TargetPlatformFetcherHandler())
        registerHandler(ProjectType.BUNDLE, OSGiBundleHandler())
        // Bundles and test bundles get separate OSGiBundleHandler instances that do the same
        // setup.
        registerHandler(ProjectType.TEST_BUNDLE, OSGiBundleHandler())
        registerHandler(ProjectType.IMAGE_LAYER, ImageLayerHandler())
    }

    fun registerHandler(type: ProjectType, handler: ProjectHandler) {
        // A later registration for the same type replaces the earlier handler.
        registry[type] = handler
    }

    fun getHandler(type: ProjectType): ProjectHandler? {
        // Returns null for any type that has no registered handler.
        return registry[type]
    }

    companion object {
        val instance = ProjectHandlerRegistry()
    }
}
