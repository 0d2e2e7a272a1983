package com.calralia.osgi.data

/**
 * The packages that the running JVM's boot layer exports, as JdkWorker filled them.
 */
object JdkExports {
    @Volatile
    private var packages: Set<String> = emptySet()

    fun fill(vmPackages: Set<String>) {
        packages = vmPackages
    }

    fun exports(packageName: String): Boolean = packages.contains(packageName)
}
