/*
 * A worker that computes the running VM's packages and stores them in JdkExports, which
 * computeDependencies checks to skip JDK imports.
 */
package com.calralia.osgi.worker

import com.calralia.osgi.data.JdkExports
import com.calralia.osgi.data.PlatformModuleHelper
import org.gradle.workers.WorkAction
import org.gradle.workers.WorkParameters

abstract class JdkWorker : WorkAction<WorkParameters.None> {
    override fun execute() {
        JdkExports.fill(PlatformModuleHelper().calculateVMPackages())
    }
}
