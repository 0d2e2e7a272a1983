package com.calralia.osgi.data

import java.io.File
import java.util.jar.Attributes
import java.util.jar.Manifest

/**
 * An OSGi MANIFEST.MF. java.util.jar.Manifest joins the continued lines; the headers are split
 * into clauses here. A missing or unreadable file throws IOException.
 */
class OSGIManifest(manifest: Manifest) {
    private val attributes: Attributes = manifest.mainAttributes

    constructor(file: File) : this(file.inputStream().use { Manifest(it) })

    /** The raw header, null when absent. */
    fun getEntry(name: String): String? = attributes.getValue(name)

    /** The names of every clause of the header, without their parameters; [] when absent. */
    fun getListEntry(name: String): List<String> = clauses(name).flatMap { it.first }

    val exports: List<String>
        get() = getListEntry("Export-Package")

    val imports: List<RequiredBundle>
        get() = requirements("Import-Package")

    /** A new list at each call, so a caller may add to it. */
    val requiredBundles: MutableList<RequiredBundle>
        get() = requirements("Require-Bundle")

    val fragmentHost: List<RequiredBundle>
        get() = requirements("Fragment-Host")

    private fun requirements(name: String): MutableList<RequiredBundle> = clauses(name).flatMapTo(mutableListOf()) { (names, parameters) ->
        names.map { RequiredBundle(it, parameters.contains("resolution:=optional")) }
    }

    /**
     * Splits a header such as `a.b;c.d;version="[1.0,2.0)";resolution:=optional,e.f` into its
     * clauses, each as its names and its parameters (quotes removed). Separators inside quotes
     * do not split.
     */
    private fun clauses(name: String): List<Pair<List<String>, List<String>>> =
        split(getEntry(name) ?: "", ',').map { clause ->
            val parts = split(clause, ';').map { it.replace("\"", "") }
            parts.filterNot { it.contains('=') } to parts.filter { it.contains('=') }
        }

    private fun split(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        val part = StringBuilder()
        var quoted = false
        for (c in text) {
            when {
                c == '"' -> { quoted = !quoted; part.append(c) }
                c == separator && !quoted -> { parts.add(part.toString()); part.clear() }
                else -> part.append(c)
            }
        }
        parts.add(part.toString())
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
