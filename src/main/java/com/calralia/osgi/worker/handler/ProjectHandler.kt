/*
 * Defines the per-type project setup contract, plus a helper that reads a project's root
 * .classpath file.
 */
package com.calralia.osgi.worker.handler

import com.calralia.osgi.data.Classpath
import org.gradle.api.Project

interface ProjectHandler {
    fun handle(project: Project)

    companion object {
        // Returns null when .classpath is missing or is a directory.
        fun getClasspath(project: Project): Classpath? {
            val classPath = project.projectDir.resolve(".classpath")
            return if (classPath.exists() && classPath.isFile) {
                Classpath(classPath)
            } else null
        }
    }
}
