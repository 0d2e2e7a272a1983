/*
 * Checks that OSGIManifest splits header values into comma-separated clauses, ignoring commas
 * inside quotes, and that a missing file raises IOException.
 */
package com.calralia.osgi.data

import java.io.File
import java.io.IOException
import java.util.jar.Manifest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OSGIManifestTest {
    /**
     * Prefixes the required version line and ends each header with a newline, so Manifest parses
     * them.
     */
    private fun manifest(vararg headers: String) =
        OSGIManifest(Manifest(("Manifest-Version: 1.0\n" + headers.joinToString("") { "$it\n" }).byteInputStream()))

    @Test
    fun clausesSplitOnCommasOutsideQuotesAndShareTheirParameters() {
        // The line starting with a space continues Import-Package under jar manifest rules.
        val manifest = manifest(
            "Import-Package: a.b;c.d;version=\"[1.0,2.0)\";resolution:=optional,",
            " e.f;version=\"1.0\"",
            "Export-Package: x.y;uses:=\"a.b,c.d\",z"
        )

        // a.b and c.d share resolution:=optional; e.f has none.
        assertEquals(listOf(RequiredBundle("a.b", true), RequiredBundle("c.d", true), RequiredBundle("e.f")), manifest.imports)
        // The quoted uses list does not split x.y.
        assertEquals(listOf("x.y", "z"), manifest.exports)
        assertEquals(emptyList<String>(), manifest.getListEntry("Bundle-ClassPath"))
    }

    @Test
    fun aMissingFileThrowsIOException() {
        assertThrows<IOException> { OSGIManifest(File("missing/META-INF/MANIFEST.MF")) }
    }
}
