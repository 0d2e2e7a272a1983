/*
 * Tests target platform subprojects. Jars and unpacked bundle folders become modules, and fetched
 * platforms and image folders get their plugins. A jar without a manifest, or two bundles with one
 * symbolic name, stop the build.
 */
package com.calralia.osgi

import com.calralia.build.targetplatform.FetcherPlugin
import com.calralia.osgi.extension.OSGiTargetPlatformExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TargetPlatformTest {
    @Test
    fun jarsAndUnpackedBundleFoldersBecomeModulesAndArchives() {
        val workspace = Workspace()
        // Nothing exports p.nowhere, yet the test expects opening to succeed.
        val jar = workspace.bundleJar("platform/jars/a.jar", "a", "Export-Package: p.a", "Import-Package: p.nowhere")
        // b is an unpacked folder whose Bundle-ClassPath names lib/inner.jar besides the folder
        // itself.
        workspace.manifest("platform/jars/b", "Bundle-SymbolicName: b", "Export-Package: p.b", "Bundle-ClassPath: ., lib/inner.jar")
        val inner = workspace.jar("platform/jars/b/lib/inner.jar", "p/b/Inner")
        workspace.manifest("app", "Bundle-SymbolicName: app", "Import-Package: p.a, p.b")

        val root = workspace.open()
        val platform = root.sub("platform")

        assertTrue(platform.extensions.getByName("osgi") is OSGiTargetPlatformExtension)
        // archives holds the jar and b's inner jar, but not the folder b.
        assertEquals(setOf(jar, inner), platform.configurations.getByName("archives").artifacts.files.files)
        // app gets a.jar, the folder b and inner.jar, which comes in through b's Bundle-ClassPath.
        assertEquals(setOf(jar, jar.resolveSibling("b"), inner), root.sub("app").filesOf("compileClasspath").toSet())
    }

    @Test
    fun fetchedPlatformsAndImageLayersApplyTheirPluginAndReadTheirFolder() {
        val workspace = Workspace()
        // A platform.target file marks fetched as a fetched platform whose bundles are read from
        // jars.
        workspace.file("fetched/platform.target", "<target/>")
        val fetched = workspace.bundleJar("fetched/jars/f.jar", "f", "Export-Package: p.f")
        // A Dockerfile marks image as an image layer whose bundles are read from build/jars.
        workspace.file("image/Dockerfile", "FROM scratch")
        val image = workspace.bundleJar("image/build/jars/i.jar", "i", "Export-Package: p.i")
        workspace.manifest("app", "Bundle-SymbolicName: app", "Import-Package: p.f, p.i")

        val root = workspace.open()

        assertTrue(root.sub("fetched").plugins.hasPlugin(FetcherPlugin::class.java))
        assertTrue(root.sub("image").plugins.hasPlugin("com.calralia.build.container-image"))
        assertEquals(setOf(fetched, image), root.sub("app").filesOf("compileClasspath").toSet())
    }

    @Test
    fun entriesWithoutOSGiManifestAndDuplicatesStopTheBuild() {
        val noManifest = Workspace()
        noManifest.jar("platform/jars/plain.jar", "p/Plain")
        assertTrue(noManifest.failure().contains("Unable to add JARS to the module database"))

        val duplicate = Workspace()
        duplicate.bundleJar("platform/jars/one.jar", "same")
        // A jar and a folder that share the symbolic name same must be reported as duplicates.
        duplicate.manifest("platform/jars/two", "Bundle-SymbolicName: same")
        assertTrue(duplicate.failure().contains("Duplicate module same"))
    }
}
