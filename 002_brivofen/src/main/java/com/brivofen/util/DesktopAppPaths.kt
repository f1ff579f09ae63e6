package com.brivofen.util

import java.io.File

/**
 * Filesystem locations for desktop persistent state.
 *
 * Convention per OS:
 * - **Windows:** `%LOCALAPPDATA%\VaultSecure\VaultVPN\`.
 * - **macOS:** `~/Library/Application Support/VaultVPN/`.
 * - **Linux:** `$XDG_DATA_HOME/VaultVPN/` if set, else `~/.local/share/VaultVPN/`.
 *
 * Every directory this hands out is also restricted to its owner (see [restrictToOwner]).
 */
object DesktopAppPaths {

    /** The app's data directory, created (owner-restricted) on first use. */
    val dataDir: File by lazy { secureDirectory(File(baseDirectory(), APP_DIR_NAME)) }

    /** The single-instance lock file. */
    val instanceLockFile: File get() = File(dataDir, INSTANCE_LOCK_FILE_NAME)

    /** A named subdirectory, created — and owner-restricted — on first use. */
    fun subdir(name: String): File = secureDirectory(File(dataDir, name))

    private fun baseDirectory(): File {
        // When user.home is unset or blank, every path below resolves against the working
        // directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        return when (DesktopOs.current) {
            DesktopOs.WINDOWS -> {
                // The fallback mirrors the FOLDERID_LocalAppData default for the standard install
                // path.
                val local = System.getenv("LOCALAPPDATA").orEmpty()
                    .ifBlank { "$home\\AppData\\Local" }
                // Only Windows nests under a vendor directory; dataDir then appends VaultVPN
                // beneath it.
                File(local, WINDOWS_VENDOR_DIR_NAME)
            }
            DesktopOs.MAC -> File(home, "Library/Application Support")
            DesktopOs.OTHER -> {
                val xdg = System.getenv("XDG_DATA_HOME").orEmpty()
                    .ifBlank { "$home/.local/share" }
                // XDG_DATA_HOME is used as given; dataDir appends VaultVPN directly under it.
                File(xdg)
            }
        }
    }

    private fun secureDirectory(dir: File): File {
        // Owner restriction is reapplied on every call, so each read of a subdir-based property
        // repeats it.
        if (!dir.isDirectory) dir.mkdirs()
        restrictToOwner(dir)
        return dir
    }

    private fun restrictToOwner(dir: File) {
        // Every directory handed out, including pre-existing ones, passes through here.
        restrictToOwner(dir.toPath(), true)
    }

    private const val APP_DIR_NAME = "VaultVPN"

    /** Vendor directory under `%LOCALAPPDATA%` on Windows. */
    private const val WINDOWS_VENDOR_DIR_NAME = "VaultSecure"

    /** The single-instance lock file's name within [dataDir]. */
    const val INSTANCE_LOCK_FILE_NAME = "instance.lock"

    /** The diagnostics subdirectory's name within [dataDir]. */
    const val DIAGNOSTICS_DIRECTORY_NAME = "diagnostics"
}
