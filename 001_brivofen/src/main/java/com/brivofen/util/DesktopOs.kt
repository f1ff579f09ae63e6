package com.brivofen.util

/**
 * The desktop platform the app is currently running on, derived once from the
 * `os.name` system property.
 */
enum class DesktopOs {
    MAC,
    WINDOWS,
    OTHER;

    companion object {
        /** The platform this JVM is running on (`os.name`). */
        val current: DesktopOs by lazy {
            // A missing os.name is mapped as "" and yields OTHER. The lookup runs once, on first
            // access.
            fromOsName(System.getProperty("os.name") ?: "")
        }

        /** True only when running on macOS. */
        fun isMac(): Boolean = current == MAC

        /** True only when running on Windows. */
        fun isWindows(): Boolean = current == WINDOWS

        /** Maps an `os.name` value to a [DesktopOs] by its prefix (case-insensitive). */
        private fun fromOsName(osName: String): DesktopOs {
            val normalized = osName.lowercase()
            return when {
                // Values such as "Mac OS X" lowercase to a "mac" prefix. The check looks only at
                // the start of the value.
                normalized.startsWith("mac") || normalized.startsWith("darwin") -> MAC
                normalized.startsWith("windows") -> WINDOWS
                else -> OTHER
            }
        }
    }
}
