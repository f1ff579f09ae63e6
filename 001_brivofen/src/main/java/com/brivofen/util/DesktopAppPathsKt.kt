@file:JvmName("DesktopAppPathsKt")

package com.brivofen.util

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicBoolean

// POSIX owner-only mode strings — the portable shape of chmod 700 (dirs) and 600 (files).
private const val OWNER_ONLY_DIRECTORY = "rwx------"
private const val OWNER_ONLY_FILE = "rw-------"

/** Logs a POSIX-unsupported notice only once. */
private val posixUnsupportedLogged = AtomicBoolean(false)

/**
 * Best-effort restriction of [path] to the owning user — the portable equivalent of
 * `chmod 700` (dirs) / `chmod 600` (files). I/O failures are logged; on non-POSIX
 * filesystems the unsupported-operation case is logged once and otherwise ignored.
 */
fun restrictToOwner(path: Path, directory: Boolean) {
    val mode = if (directory) OWNER_ONLY_DIRECTORY else OWNER_ONLY_FILE
    try {
        // Throws UnsupportedOperationException on filesystems without a POSIX attribute view,
        // handled below.
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(mode))
    } catch (e: IOException) {
        // The path keeps its existing permissions, and the caller continues without an error.
        println(
            "W/DesktopAppPaths: could not restrict $path to " +
                "${if (directory) "0700" else "0600"}: ${e.message}",
        )
    } catch (e: UnsupportedOperationException) {
        // Non-POSIX filesystem: report it once, at debug level.
        if (posixUnsupportedLogged.compareAndSet(false, true)) {
            // compareAndSet lets only one caller win, even across threads, so this notice prints
            // at most once per process.
            println(
                "D/DesktopAppPaths: POSIX permissions unsupported for $path " +
                    "(${e.message}); relying on the profile ACL",
            )
        }
    }
}
