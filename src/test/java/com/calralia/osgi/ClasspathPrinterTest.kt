/*
 * Checks that an imported package resolves to the platform jar that exports it, and that
 * printCompileClasspath prints that jar.
 */
package com.calralia.osgi

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClasspathPrinterTest {
    @Test
    fun printsTheTargetPlatformJarThatExportsTheImportedPackage() {
        val workspace = Workspace()
        val jar = workspace.bundleJar("platform/jars/util.jar", "org.example.util", "Export-Package: org.example.util")
        workspace.manifest("app", "Bundle-SymbolicName: app", "Import-Package: org.example.util")

        val task = workspace.open().sub("app").tasks.getByName("printCompileClasspath")

        // An exact match: the header line and then only the jar, so no other file may appear.
        assertEquals("compileClasspath of project app:\n${jar.absolutePath}\n", task.printed())
    }
}
