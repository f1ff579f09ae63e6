package com.brivofen.data.push

/**
 * Platform of the running binary, sent verbatim as `android` or `ios`.
 */
enum class PushPlatform(val wire: String) {
    /**
     * The wire string, not the enum name, is sent as the registration platform.
     */
    ANDROID("android"),
    IOS("ios"),
}
