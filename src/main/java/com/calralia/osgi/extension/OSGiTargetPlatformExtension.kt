package com.calralia.osgi.extension

import javax.inject.Inject
import org.gradle.api.Project

/** The extension `osgi` of a target platform. */
open class OSGiTargetPlatformExtension @Inject constructor(project: Project)
