/*
 * Worker parameters naming the subproject's key in OSGiPlugin.projectsPool.
 */
package com.calralia.osgi.worker

import org.gradle.api.provider.Property
import org.gradle.workers.WorkParameters

interface WorkerParameters : WorkParameters {
    val projectName: Property<String>
}
