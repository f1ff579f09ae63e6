package com.brivofen.data.auth

/**
 * Platform identifiers that can be reported as the device platform in [DeviceInfo].
 */
object DevicePlatform {
    /**
     * Plain strings; the info source accepts any value, not only these.
     */
    const val ANDROID: String = "android"
    const val IOS: String = "ios"
    const val MACOS: String = "macos"
    const val WINDOWS: String = "windows"
    const val LINUX: String = "linux"
}
