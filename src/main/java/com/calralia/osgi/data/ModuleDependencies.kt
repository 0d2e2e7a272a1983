package com.calralia.osgi.data

/**
 * What one source module depends on: binaries and project paths, in the order they were found.
 */
class ModuleDependencies {
    val binaries = linkedSetOf<AbstractModule>()
    val projectsForImplementation = linkedSetOf<String>()
    val projectsForTests = linkedSetOf<String>()
    val binariesForTests = linkedSetOf<AbstractModule>()
    var junit4 = false

    fun addBinary(module: AbstractModule) = binaries.add(module)

    fun addProject(path: String) = projectsForImplementation.add(path)

    fun addProjectForTests(path: String) = projectsForTests.add(path)

    fun addBinaryForTests(module: AbstractModule) = binariesForTests.add(module)
}
