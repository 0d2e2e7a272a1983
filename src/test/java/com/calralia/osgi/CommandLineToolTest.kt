/*
 * Tests command line tools, which are subprojects with a .classpath and no manifest. Each entry
 * kind must become a dependency, and a project entry that resolves to nothing must make opening
 * the workspace fail.
 */
package com.calralia.osgi

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandLineToolTest {
    @Test
    fun classpathEntriesBecomeDependencies() {
        val workspace = Workspace()
        val binary = workspace.bundleJar("platform/jars/binary.jar", "binary")
        val byFilename = workspace.bundleJar("platform/jars/named.jar", "named")
        workspace.manifest("app", "Bundle-SymbolicName: app")
        // Covers each path: /app a subproject, /binary a platform binary by symbolic name, a lib
        // path inside the tool, named.jar matched by file name, and the JUnit 4 container.
        workspace.classpath("tool", "src src", "src /app", "src /binary", "lib /tool/lib/helper.jar", "lib named.jar",
            "con org.eclipse.jdt.junit.JUNIT_CONTAINER/4")

        val root = workspace.open()
        val tool = root.sub("tool")

        assertEquals(
            setOf(root.sub("app").file("build/classes/java/main"), binary, tool.file("lib/helper.jar"), byFilename),
            tool.filesOf("compileClasspath").filterNot { it.path.contains("resources") }.toSet())
        assertEquals(listOf("junit"), tool.configurations.getByName("testImplementation").dependencies.map { it.name })
        assertTrue(tool.tasks.getByName("printTestRuntimeClasspath").group == "OSGi")
    }

    @Test
    fun anUnresolvedClasspathProjectStopsTheBuild() {
        val workspace = Workspace()
        workspace.classpath("tool", "src /nothing")

        assertTrue(workspace.failure().contains("Could not resolve project dependency of tool to project nothing"))
    }
}
