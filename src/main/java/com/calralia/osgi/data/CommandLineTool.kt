package com.calralia.osgi.data

import org.gradle.api.Project

/**
 * A command line tool: a subproject with a .classpath and no manifest.
 */
class CommandLineTool(project: Project) {
    val name: String = project.name
}
