package com.calralia.osgi

import com.calralia.osgi.example.openWorkspace
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.gradle.api.Project
import org.gradle.api.Task
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/** A workspace in a temporary folder, opened as the start opens one. */
class Workspace {
    val dir: File = Files.createTempDirectory("workspace").toFile()

    fun file(path: String, text: String) = dir.resolve(path).apply { parentFile.mkdirs(); writeText(text) }

    fun manifest(folder: String, vararg headers: String) = file("$folder/META-INF/MANIFEST.MF", manifestText(*headers))

    fun classpath(folder: String, vararg entries: String) = file("$folder/.classpath",
        "<classpath>\n" + entries.joinToString("\n") { "<classpathentry kind=\"${it.substringBefore(' ')}\" path=\"${it.substringAfter(' ')}\"/>" } + "\n</classpath>\n")

    /** A jar of classes given as "p/Name", or "p/Name class" or "p/Name interface" followed by the super-interfaces. */
    fun jar(path: String, vararg classes: String, headers: List<String>? = null) = dir.resolve(path).apply {
        parentFile.mkdirs()
        JarOutputStream(outputStream()).use { out ->
            if (headers != null) entry(out, "META-INF/MANIFEST.MF", manifestText(*headers.toTypedArray()).toByteArray())
            classes.map { it.split(' ') }.forEach { words ->
                val writer = ClassWriter(0)
                val access = if (words.getOrNull(1) == "interface") Opcodes.ACC_INTERFACE or Opcodes.ACC_ABSTRACT else Opcodes.ACC_SUPER
                writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC or access, words[0], null, "java/lang/Object", words.drop(2).toTypedArray())
                entry(out, words[0] + ".class", writer.toByteArray())
            }
        }
    }

    fun bundleJar(path: String, name: String, vararg headers: String, classes: List<String> = emptyList()) =
        jar(path, *classes.toTypedArray(), headers = listOf("Bundle-SymbolicName: $name", *headers))

    fun open(): Project = openWorkspace(dir, Files.createTempDirectory("gradle-user-home").toFile())

    /** The messages of the failure that opening the workspace ends with. */
    fun failure(): String = try {
        open()
        "no failure"
    } catch (e: Exception) {
        generateSequence<Throwable>(e) { it.cause }.joinToString("\n") { it.message ?: "" }
    }

    /** The files in the workspace that this process holds open. */
    fun openFiles(): List<File> = File("/proc/self/fd").listFiles()!!
        .mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toFile() }.getOrNull() }
        .filter { it.startsWith(dir.canonicalFile) }

    private fun manifestText(vararg headers: String) = "Manifest-Version: 1.0\n" + headers.joinToString("") { "$it\n" }

    private fun entry(out: JarOutputStream, name: String, bytes: ByteArray) {
        out.putNextEntry(JarEntry(name))
        out.write(bytes)
        out.closeEntry()
    }
}

/** The files of the configuration; a dependency that can't be resolved is left out. */
fun Project.filesOf(configuration: String): List<File> =
    configurations.getByName(configuration).incoming.artifactView { lenient(true) }.files.files.toList()

fun Project.sub(name: String): Project = project(":$name")

/** What running the task's actions prints. */
fun Task.printed(): String {
    val buffer = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(buffer, true))
    try {
        actions.forEach { it.execute(this) }
    } finally {
        System.setOut(out)
    }
    return buffer.toString()
}
