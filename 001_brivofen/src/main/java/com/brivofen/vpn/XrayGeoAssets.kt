package com.brivofen.vpn

/**
 * Location of the xray-core `geosite` / `geoip` databases that routing rules need.
 */
data class XrayGeoAssets(
    /** Directory the databases live in. */
    val assetDir: String,
    /** Whether the databases are actually on disk. */
    val available: Boolean = true,
) {
    /**
     * True only when the databases are available and [assetDir] is set.
     */
    internal val usable: Boolean get() = available && assetDir.isNotBlank()

    /**
     * DATABASES holds bare file names without a directory, the same for every instance whatever
     * assetDir or available hold.
     */
    companion object {
        /** File names of the two databases, in a fixed order. */
        val DATABASES = listOf("geoip.dat", "geosite.dat")
    }
}
