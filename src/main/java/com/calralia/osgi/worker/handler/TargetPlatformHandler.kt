/*
 * Sets up a target platform project by running the fetch hook, creating the "osgi" extension and
 * then scanning the bundle directory for JARs and subdirectories. The entries it finds are
 * published as "archives" artifacts and added to the module database. Subclasses override fetch
 * and determineBundleDirectory to change where bundles come from.
 */
package com.calralia.osgi.worker.handler

import com.calralia.osgi.OSGiPlugin
import com.calralia.osgi.extension.OSGiTargetPlatformExtension
import java.io.File
import java.io.IOException
import org.gradle.api.GradleException
import org.gradle.api.Project

open class TargetPlatformHandler : ProjectHandler {

    override fun handle(project: Project) {
        val projectLogger = project.logger

        projectLogger.info("OSGi-Plugin: Found target platform: {}", project.name)
        fetch(project)
        project.extensions.create("osgi", OSGiTargetPlatformExtension::class.java, project)

        val bundleDirectory = determineBundleDirectory(project)
        // Only JARs and directories are kept; directories are walked in addJarsToArchives but are
        // passed unchanged to addBinaryModules.
        val bundles = bundleDirectory.listFiles { f: File ->
            f.extension == "jar" || f.isDirectory
        }

        // listFiles gives null when the directory is missing or is not a directory, while an empty
        // directory gives an empty array and still takes the else branch.
        if(bundles == null) {
            projectLogger.debug("No JARs found for project {} in path {}", project.name, bundleDirectory.absolutePath)
        } else {
            // maybeCreate reuses an existing "archives" configuration, so handling twice does not
            // fail on a duplicate name.
            project.configurations.maybeCreate("archives")
            addJarsToArchives(project, bundles)
            try {
                OSGiPlugin.moduleDatabase.addBinaryModules(*bundles)
            } catch(e: IOException) {
                throw GradleException("Unable to add JARS to the module database: ${e.message}", e)
            }
        }
    }

    /**
     * This hook runs before the extension is created and does nothing here.
     */
    open fun fetch(project: Project) {
    }

    /**
     * The default location is the "jars" folder under the project directory.
     */
    open fun determineBundleDirectory(project: Project): File {
        return project.projectDir.resolve("jars")
    }

    // Walks sub-directories recursively and registers every JAR as an "archives" artifact
    private fun addJarsToArchives(project: Project, jars: Array<File>) {
        for(file in jars) {
            if(file.isDirectory) {
                val jarsFile = file.listFiles { fileInDirectory: File ->
                    fileInDirectory.extension == "jar" || fileInDirectory.isDirectory
                }
                addJarsToArchives(project, jarsFile)
            } else {
                project.artifacts.add("archives", file)
                project.logger.info("Adding JAR {} for project {}", file, project.name)
            }
        }
    }
}
