// Stand-in for the ProjectType enum of the calralia build tools, which are not served here.
package com.calralia.build

enum class ProjectType {
    CLT, TARGET_PLATFORM, TARGET_PLATFORM_FETCHER, BUNDLE, TEST_BUNDLE, IMAGE_LAYER
}
