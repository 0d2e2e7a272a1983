package com.calralia.osgi.data

import java.io.File

/**
 * An unpacked bundle folder of a target platform. Its classpath is the folder and, when
 * includeBundleClassPath is set, the jars that its Bundle-ClassPath names.
 */
class BinDirModule(dir: File, private val includeBundleClassPath: Boolean) :
    AbstractModule(dir, OSGIManifest(dir.resolve("META-INF/MANIFEST.MF"))) {
    override val classpath: List<File>
        get() = listOf(file) + if (includeBundleClassPath) {
            manifest.getListEntry("Bundle-ClassPath").filter { it != "." }.map { file.resolve(it) }
        } else emptyList()
}
