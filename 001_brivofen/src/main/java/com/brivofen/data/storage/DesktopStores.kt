package com.brivofen.data.storage

import com.brivofen.util.DesktopOs
import com.brivofen.util.restrictToOwner
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

private const val SECURE_LOG_TAG = "DesktopSecureStore"
private const val PREFS_LOG_TAG = "DesktopPreferencesStore"
private const val FILE_LOG_TAG = "DesktopStores"

/** Settings for the keychain-backed store. */
private const val DEFAULT_KEYCHAIN_SERVICE = "com.vaultvpn.desktop"
private const val SECURITY_BINARY = "/usr/bin/security"
private const val EXIT_ITEM_NOT_FOUND = 44
private const val EXIT_SUCCESS = 0
private const val SECURITY_TIMEOUT_SECONDS = 20L
private const val MAX_KEYCHAIN_ITEM_BYTES = 128
private const val CHUNK_SIZE_CHARS = 120
private const val MAX_CHUNKS_PER_KEY = 512
private const val PRUNE_MISS_TOLERANCE = 4
private const val CHUNK_MARKER = "=?vvchunk?"

/** Shared JSON configuration for the stores: ignores unknown keys and writes default values. */
internal val storeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Writes [payload] to [file] through a temp file and an atomic move, retrying a few times when
 *  Windows holds a transient lock on the target before surfacing the error. */
fun writeFileAtomically(file: File, payload: String): Unit =
    writeFileAtomically(file, payload.toByteArray(StandardCharsets.UTF_8))

fun writeFileAtomically(file: File, payload: ByteArray) {
    // [file] must have a parent directory, because a bare name has no parentFile.
    val parent = file.parentFile.toPath()
    Files.createDirectories(parent)
    // Create the temp in the target's directory so the rename stays on one filesystem.
    val tmp = Files.createTempFile(parent, file.name, ".tmp")
    try {
        // Restrict the temp file to its owner before anything is written into it.
        restrictToOwner(tmp, directory = false)
        tmp.toFile().outputStream().use { stream ->
            stream.write(payload)
            stream.flush()
            // Flush through to the device before the rename makes this file visible, so a power
            // loss can't leave a truncated file behind the atomic move.
            stream.fd.sync()
        }
        moveIntoPlace(tmp, file.toPath())
    } finally {
        // After a successful move the temp is already gone. After a failure this removes the
        // leftover, and runCatching keeps a delete error from hiding the original exception.
        runCatching { Files.deleteIfExists(tmp) }
    }
}

/** Replace [target] with [source] atomically, retrying transient Windows locks, and falling
 *  back to a non-atomic replace on filesystems that don't support an atomic rename. */
private fun moveIntoPlace(source: Path, target: Path) {
    try {
        replaceWithRetry(source, target)
    } catch (e: AtomicMoveNotSupportedException) {
        println("W/$FILE_LOG_TAG: atomic move unsupported for $target (${e.message}); replacing non-atomically")
        // This path gets no lock retries, and a crash during it can leave a partly replaced
        // target.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
    }
}

private fun replaceWithRetry(source: Path, target: Path) {
    var attempt = 1
    while (true) {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        } catch (e: FileSystemException) {
            // AtomicMoveNotSupportedException is a FileSystemException subclass, so it is rethrown
            // here and reaches the non-atomic fallback in moveIntoPlace.
            if (isTransientWindowsLock(e) && attempt < MOVE_ATTEMPTS) {
                attempt = pauseBeforeRetry(attempt)
                continue
            }
            throw e
        }
    }
}

/** A transient Windows lock on the target that is worth retrying. */
private fun isTransientWindowsLock(e: FileSystemException): Boolean =
    DesktopOs.isWindows() &&
        (e is AccessDeniedException || e.javaClass == FileSystemException::class.java)

/** Sleep before the next replace attempt and return the next attempt number. If the thread is
 *  interrupted, the interrupt is recorded and the last attempt number is returned, so only one
 *  more try is made. */
private fun pauseBeforeRetry(attempt: Int): Int =
    try {
        // The wait grows linearly: five attempts leave four pauses of 30, 60, 90 and 120 ms, at
        // most 300 ms in all.
        Thread.sleep(MOVE_RETRY_DELAY_MS * attempt)
        attempt + 1
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        println("W/$FILE_LOG_TAG: interrupted while waiting to retry a locked replace (${e.message})")
        // Setting the count to the limit allows exactly one more move; if that fails, the error is
        // rethrown.
        MOVE_ATTEMPTS
    }

/** Maps a nullable keychain read result into [KeychainOutcome]. */
internal fun String?.toOutcome(): KeychainOutcome = when (this) {
    // Null means absent, so it never maps to Unusable.
    null -> KeychainOutcome.Missing
    else -> KeychainOutcome.Found(this)
}

private const val MOVE_ATTEMPTS = 5
private const val MOVE_RETRY_DELAY_MS = 30L
