/*
 * Tests how a source bundle's manifest becomes its classpath. Imports resolve to platform jars or
 * to source subprojects. Bundle-ClassPath jars are split between api and implementation. Missing
 * mandatory requirements stop the build, while optional, JDK and system.bundle requirements need
 * nothing.
 */
package com.calralia.osgi

import com.calralia.osgi.extension.OSGiBundleExtension
import java.io.File
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.tasks.bundling.Jar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceBundleTest {
    @Test
    fun importsResolveToBinariesWithTheirSuperInterfacesAndToSourceBundles() {
        val workspace = Workspace()
        // Impl implements p/api/Api, which api.jar holds and exports, and impl also imports p.api.
        val impl = workspace.bundleJar("platform/jars/impl.jar", "impl", "Export-Package: p.impl", "Import-Package: p.api",
            classes = listOf("p/impl/Impl class p/api/Api"))
        val api = workspace.bundleJar("platform/jars/api.jar", "api", "Export-Package: p.api", "Import-Package: p.other",
            classes = listOf("p/api/Api interface"))
        workspace.bundleJar("platform/jars/other.jar", "other", "Export-Package: p.other", classes = listOf("p/other/Other"))
        workspace.manifest("source", "Bundle-SymbolicName: source", "Export-Package: q.source")
        workspace.manifest("app", "Bundle-SymbolicName: app", "Import-Package: p.impl, q.source")
        // docs has neither a manifest nor a .classpath, so it must be left without an osgi
        // extension.
        workspace.file("docs/readme.txt", "no marker")

        val root = workspace.open()
        val app = root.sub("app")

        assertTrue(app.extensions.getByName("osgi") is OSGiBundleExtension)
        // The order is checked: impl, then api, then the source subproject's classes. other.jar,
        // although api imports p.other, must not appear.
        assertEquals(
            listOf(impl, api, root.sub("source").projectDir.resolve("build/classes/java/main")).map { it.absolutePath },
            app.filesOf("compileClasspath").map { it.absolutePath }.filterNot { it.contains("resources") })
        assertEquals(setOf("printCompileClasspath", "printRuntimeClasspath", "printTestCompileClasspath", "printTestRuntimeClasspath"),
            app.tasks.filter { it.group == "OSGi" }.map { it.name }.toSet())
        assertNull(root.sub("docs").extensions.findByName("osgi"))
        // Opening must leave no workspace file open, such as the jars read for manifests.
        // openFiles reads /proc/self/fd, so this check needs Linux.
        assertEquals(emptyList<File>(), workspace.openFiles())
    }

    @Test
    fun bundleClassPathJarsWithExportsAndTheirSuperInterfacesGoToApi() {
        val workspace = Workspace()
        // Service extends q/base/Base from base.jar, so base joins exported in api although it
        // exports nothing, while private.jar stays in implementation.
        val exported = workspace.jar("app/lib/exported.jar", "p/exp/Service interface q/base/Base")
        val base = workspace.jar("app/lib/base.jar", "q/base/Base interface")
        val private = workspace.jar("app/lib/private.jar", "r/Hidden")
        workspace.manifest("app", "Bundle-SymbolicName: app", "Export-Package: p.exp",
            "Bundle-ClassPath: ., lib/exported.jar, lib/base.jar, lib/private.jar")

        val app = workspace.open().sub("app")

        fun declared(configuration: String) = app.configurations.getByName(configuration).dependencies
            .filterIsInstance<FileCollectionDependency>().flatMap { it.files }.toSet()
        assertEquals(setOf(exported, base), declared("api"))
        assertEquals(setOf(private), declared("implementation"))
        assertEquals(emptyList<File>(), workspace.openFiles())
        // The jar task's Class-Path keeps the Bundle-ClassPath entries, the dot included, in order
        // and separated by spaces.
        assertEquals(". lib/exported.jar lib/base.jar lib/private.jar",
            app.tasks.named("jar", Jar::class.java).get().manifest.attributes["Class-Path"])
    }

    /**
     * Each case needs its own workspace, because failure() opens it and returns the joined
     * messages of the exception chain.
     */
    @Test
    fun missingMandatoryPackagesAndBundlesStopTheBuild() {
        val missingPackage = Workspace()
        missingPackage.manifest("app", "Bundle-SymbolicName: app", "Import-Package: org.missing")
        assertTrue(missingPackage.failure().contains("Couldn't find required Export: org.missing for: app"))

        val missingBundle = Workspace()
        missingBundle.manifest("app", "Bundle-SymbolicName: app", "Require-Bundle: org.missing.bundle")
        assertTrue(missingBundle.failure().contains("Could not find required Bundle: org.missing.bundle"))
    }

    @Test
    fun optionalJdkAndSystemBundleDependenciesNeedNothing() {
        val workspace = Workspace()
        // javax.xml.parsers must count as a JDK export, org.missing and org.missing.bundle are
        // optional, and system.bundle is skipped in Require-Bundle.
        workspace.manifest("app", "Bundle-SymbolicName: app",
            "Import-Package: javax.xml.parsers, org.missing;version=\"[1.0,2.0)\";resolution:=optional",
            "Require-Bundle: system.bundle, org.missing.bundle;resolution:=optional")

        val app = workspace.open().sub("app")

        // With every requirement skipped, nothing but resource folders may remain on
        // compileClasspath.
        assertEquals(emptyList<String>(), app.filesOf("compileClasspath").filterNot { it.path.contains("resources") })
    }
}
