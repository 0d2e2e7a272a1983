/*
 * Keeps command line tools in a concurrent map keyed by their name, so each name is held once;
 * callers add tools, enumerate the registered names, and empty the registry with clear.
 */
package com.calralia.osgi.data

import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

class ProjectDatabase(private val logger: Logger) {
    private val projects: ConcurrentHashMap<String, CommandLineTool> = ConcurrentHashMap()

    fun addProject(clt: CommandLineTool) {
        val existingProject = projects[clt.name]
        // A repeated name throws GradleException and leaves the earlier tool registered.
        if (existingProject != null) {
            throw GradleException("Duplicate command line tool ${clt.name} found. Other command line tool is ${existingProject.name}.")
        }
        projects[clt.name] = clt
    }

    /**
     * The enumeration is a live, weakly consistent view of the map's keys.
     */
    fun projectsIterator(): Enumeration<String> {
        return projects.keys()
    }

    fun clear() {
        projects.clear()
    }
}
