package com.calralia.osgi.data

/**
 * A Require-Bundle, Fragment-Host or Import-Package clause: the bundle or package name, and
 * whether it has resolution:=optional.
 */
data class RequiredBundle(val packageName: String, val isOptional: Boolean = false)
