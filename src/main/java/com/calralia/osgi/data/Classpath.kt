/*
 * Reads a classpath XML file once, at construction, and answers queries from the parsed entries.
 * Each getter filters those entries by their kind attribute and recomputes its result on every
 * access. Source entries are split by a leading "/" into local source folders and names of other
 * projects.
 */
package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import javax.xml.bind.annotation.XmlRootElement

class Classpath(file: File) {
    private val mapper: ObjectMapper = XmlMapper().registerKotlinModule()
    private val classpath: ClasspathObject

    init {
        // The Kotlin module lets Jackson build ClasspathObject through its constructor. A read or
        // parse failure propagates out of the constructor.
        classpath = mapper.readValue(file)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    /**
     * The classpathentry elements sit directly under the root with no wrapping element. Unknown
     * elements are ignored.
     */
    @XmlRootElement(name = "classpath")
    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class ClasspathObject(
        @JsonProperty("classpathentry")
        @JacksonXmlElementWrapper(useWrapping = false)
        val entries: List<ClasspathEntry>
    )

    val src: Set<File>
        get() {
            // source folders of this project; paths starting with "/" refer to other projects
            return classpath.entries.filter { entry -> (entry.kind == "src" && entry.path?.startsWith("/") != true) }
                .mapTo(HashSet()) { entry -> File(entry.path) }
        }

    /**
     * For example, the path "/core" yields "core". A src entry with no path throws here.
     */
    val projectDependencies: Set<String>
        get() = classpath.entries.filter { entry -> entry.kind == "src" && entry.path!!.startsWith("/") }
            .mapTo(HashSet()) { entry -> entry.path!!.removePrefix("/") }

    val libs: Set<String>
        get() = classpath.entries
            .filter { entry -> entry.kind == "lib" }.mapNotNullTo(HashSet()) { entry -> entry.path }

    val outputDir: String?
        get() {
            // Only the first output entry counts, and the result is null when there is none.
            return classpath.entries.firstOrNull { entry -> entry.kind == "output" }?.path
        }

    private val classpathContainer: List<String>
        get() = classpath.entries.filter { entry -> entry.kind == "con" }.mapNotNull { entry -> entry.path }

    fun hasJUnitClasspathContainer(): Boolean {
        // The match is exact, so a container path with another suffix returns false.
        return classpathContainer.contains("org.eclipse.jdt.junit.JUNIT_CONTAINER/4")
    }
}
