/*
 * Tests a test bundle, a fragment with a .classpath. Entries become test dependencies, and a
 * bundle reached only through another reaches the runtime classpath but not the compile one. sim
 * and test are test source folders, and JUnit 4 is an external dependency.
 */
package com.calralia.osgi

import org.gradle.api.artifacts.ExternalDependency
import org.gradle.api.tasks.SourceSetContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TestBundleTest {
    @Test
    fun classpathEntriesBecomeTestDependencies() {
        val workspace = Workspace()
        // first and second require each other, so walking the dependencies must end despite the
        // cycle.
        val first = workspace.bundleJar("platform/jars/first.jar", "first", "Require-Bundle: second")
        val second = workspace.bundleJar("platform/jars/second.jar", "second", "Require-Bundle: first")
        workspace.manifest("app", "Bundle-SymbolicName: app")
        workspace.manifest("app.tests", "Bundle-SymbolicName: app.tests", "Fragment-Host: app")
        workspace.classpath("app.tests", "src test", "src /app", "src /first", "con org.eclipse.jdt.junit.JUNIT_CONTAINER/4")

        val tests = workspace.open().sub("app.tests")
        // With no repositories, the lenient filesOf leaves out junit instead of resolving it.
        tests.repositories.clear()

        val runtime = tests.filesOf("testRuntimeClasspath")
        assertTrue(runtime.containsAll(listOf(first, second)), runtime.toString())
        // second comes only through first's Require-Bundle, so it must be absent from the compile
        // classpath.
        assertTrue(tests.filesOf("testCompileClasspath").none { it == second })
        assertTrue(tests.extensions.getByType(SourceSetContainer::class.java).getByName("test")
            .java.srcDirs.containsAll(listOf(tests.file("sim"), tests.file("test"))))
        assertEquals(listOf("junit:junit:4.13.1"), tests.configurations.getByName("testImplementation").dependencies
            .filterIsInstance<ExternalDependency>().map { "${it.group}:${it.name}:${it.version}" })
    }

    @Test
    fun anUnresolvedClasspathProjectStopsTheBuild() {
        val workspace = Workspace()
        workspace.manifest("app.tests", "Bundle-SymbolicName: app.tests")
        workspace.classpath("app.tests", "src /nothing")

        assertTrue(workspace.failure().contains("Could not resolve project dependency of app.tests to project nothing"))
    }
}
