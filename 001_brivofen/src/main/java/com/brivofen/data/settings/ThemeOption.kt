package com.brivofen.data.settings

/** App-wide appearance mode. */
enum class ThemeOption {
    /** Follow the device's light/dark setting. */
    SYSTEM,

    /** Always light. */
    LIGHT,

    /** Always dark. */
    DARK,
}
