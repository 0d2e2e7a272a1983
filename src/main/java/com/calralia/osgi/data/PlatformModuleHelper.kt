package com.calralia.osgi.data

class PlatformModuleHelper {
    /**
     * Creates a set of package names that are either exported unqualified by the
     * modules of the boot layer or belong to automatic modules of the boot layer
     */
    fun calculateVMPackages(): Set<String> {
        // Automatic modules expose every package they contain. Qualified exports are left out
        // because only the named target modules can see them.
        return  ModuleLayer.boot().modules().map { m ->
            val descriptor = m.descriptor
            if (descriptor.isAutomatic) {
                descriptor.packages()
            } else {
                descriptor.exports().mapNotNull { export -> if (!export.isQualified) export.source() else null }
            }
        }.flatten().toSet()
    }
}
