package com.calralia.osgi.extension

import javax.inject.Inject
import org.gradle.api.Project

/** The extension `osgi` of a bundle or test bundle. */
open class OSGiBundleExtension @Inject constructor(project: Project)
