/*
 * Wraps a target-platform bundle jar as a module, reading its manifest once; a jar without one
 * throws IOException.
 */
package com.calralia.osgi.data

import java.io.File
import java.io.IOException
import java.util.jar.JarFile

/**
 * A bundle jar of a target platform.
 */
class JarModule(file: File) : AbstractModule(file, OSGIManifest(
    JarFile(file).use { it.manifest } ?: throw IOException("${file.absolutePath} has no manifest")
)) {
    override val classpath: List<File>
        get() = listOf(file)
}
