/*
 * Holds one classpathentry element. Each field maps an attribute kept as a nullable raw string, so
 * a missing attribute becomes null and an unrecognised one is skipped rather than failing the
 * parse.
 */
package com.calralia.osgi.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement(name = "classpathentry")
@JsonIgnoreProperties(ignoreUnknown = true)
data class ClasspathEntry(
    @JacksonXmlProperty(isAttribute = true) val exported: String?,
    @JacksonXmlProperty(isAttribute = true) val kind: String?,
    @JacksonXmlProperty(isAttribute = true) val path: String?,
    @JacksonXmlProperty(isAttribute = true) val sourcepath: String?,
    @JacksonXmlProperty(isAttribute = true) val combineaccessrules: String?
)
