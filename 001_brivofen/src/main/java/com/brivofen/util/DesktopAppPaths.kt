package com.brivofen.util

import java.io.File

/**
 * Per-user, app-scoped data directories for the Desktop (JVM) build, resolved portably:
 *
 *  - macOS:   `~/Library/Application Support/<APP_DIR_NAME>`
 *  - Windows: `%LOCALAPPDATA%\<WINDOWS_VENDOR_DIR_NAME>\<APP_DIR_NAME>`
 *  - Linux:   `$XDG_DATA_HOME/<APP_DIR_NAME>` (falling back to `~/.local/share/<APP_DIR_NAME>`)
 *
 * Directories created through [secureDirectory] are restricted to the owning user.
 */
object DesktopAppPaths {
    private const val APP_DIR_NAME = "SampleTunnelApp"
    private const val WINDOWS_VENDOR_DIR_NAME = "SampleVendor"

    /** System property naming the folder the data folder goes under, in place of the per-OS one. */
    const val DATA_HOME_PROPERTY = "brivofen.dataHome"

    /**
     * The root per-user data directory for the app. Created (owner-only) on first
     * access.
     */
    val dataDir: File by lazy { secureDirectory(File(baseDirectory(), APP_DIR_NAME)) }

    /** Returns (and creates, owner-only) a named subdirectory under [dataDir]. */
    fun subdir(name: String): File = secureDirectory(File(dataDir, name))

    /**
     * Name of the lock file used to enforce a single running instance.
     */
    const val INSTANCE_LOCK_FILE_NAME = "instance.lock"

    /**
     * Only dataDir is created here, through the lazy property; the lock file itself is not
     * created.
     */
    val instanceLockFile: File get() = File(dataDir, INSTANCE_LOCK_FILE_NAME)

    // ── Internals ────────────────────────────────────────────────────────────

    /** The OS-idiomatic parent dir under which [APP_DIR_NAME] lives. */
    private fun baseDirectory(): File {
        System.getProperty(DATA_HOME_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return File(it) }
        // A missing or blank user.home falls back to ".", so every derived path becomes relative
        // to the working directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        return when (DesktopOs.current) {
            DesktopOs.MAC ->
                File(home, "Library/Application Support")
            DesktopOs.WINDOWS -> {
                // A blank LOCALAPPDATA counts as unset, and the fallback builds the per-user Local
                // path from home.
                val localAppData = System.getenv("LOCALAPPDATA")
                    ?.takeIf { it.isNotBlank() }
                    ?: "$home\\AppData\\Local"
                File(localAppData, WINDOWS_VENDOR_DIR_NAME)
            }
            DesktopOs.OTHER -> {
                val xdgDataHome = System.getenv("XDG_DATA_HOME")
                    ?.takeIf { it.isNotBlank() }
                    ?: "$home/.local/share"
                // Any OS that is neither Mac nor Windows lands here, with the app dir directly
                // under the data home and no vendor level.
                File(xdgDataHome)
            }
        }
    }

    /** Creates [dir] (and parents) if needed, restricting it to the owning user. */
    private fun secureDirectory(dir: File): File {
        // Permissions are reapplied on every call, so existing directories are re-tightened on
        // each access too.
        if (!dir.isDirectory) dir.mkdirs()
        restrictToOwner(dir)
        return dir
    }

    private fun restrictToOwner(dir: File) {
        // Qualified call needed because this private member has the same name as the top-level
        // function.
        com.brivofen.util.restrictToOwner(dir.toPath(), directory = true)
    }

}
