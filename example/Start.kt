// Does Gradle's part for the README's start: Gradle itself runs here only in process, through
// its ProjectBuilder. Arguments: a workspace folder, then task paths such as
// :my.bundle:printCompileClasspath.
package com.calralia.osgi.example

import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    try {
        val root = openWorkspace(File(args[0]).absoluteFile, Files.createTempDirectory("gradle-user-home").toFile())
        args.drop(1).forEach { path ->
            val task = root.project(path.substringBeforeLast(':').ifEmpty { ":" }).tasks.getByName(path.substringAfterLast(':'))
            task.actions.forEach { it.execute(task) }
        }
    } catch (e: Exception) {
        generateSequence<Throwable>(e) { it.cause }.forEach { System.err.println(it.message) }
        exitProcess(1)
    }
    exitProcess(0)
}

/**
 * Makes the folder the root project and each sub-folder, not hidden and not build, a subproject,
 * as a settings file would; declares mavenCentral() and applies the plugin, as a root build script
 * would. The build scripts' evaluation is then marked as done, so that resolving a classpath does
 * not evaluate the projects again.
 */
fun openWorkspace(dir: File, gradleUserHome: File): Project {
    val root = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).withGradleUserHomeDir(gradleUserHome).build()
    dir.listFiles { f: File -> f.isDirectory && !f.isHidden && f.name != "build" }!!.sorted().forEach {
        ProjectBuilder.builder().withParent(root).withProjectDir(it).withName(it.name).build()
    }
    root.allprojects { repositories.mavenCentral() }
    root.pluginManager.apply("com.calralia.osgi")
    root.allprojects {
        val state = (this as ProjectInternal).state
        state.toBeforeEvaluate()
        state.toEvaluate()
        state.toAfterEvaluate()
        projectEvaluationBroadcaster.afterEvaluate(this, state)
        state.configured()
    }
    return root
}
