/*
 * A task that prints a header naming the classpath and the project, then every file of the
 * collection as an absolute path, one per line.
 */
package com.calralia.osgi.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.TaskAction

/**
 * Prints a classpath of a project, one absolute path a line.
 */
abstract class ClasspathPrinter : DefaultTask() {
    @get:Input
    abstract val pathName: Property<String>

    @get:InputFiles
    abstract val classpath: ConfigurableFileCollection

    @TaskAction
    fun print() {
        // pathName must be set before the action runs, or get() throws.
        println("${pathName.get()} of project ${project.name}:")
        classpath.files.forEach { println(it.absolutePath) }
    }
}
