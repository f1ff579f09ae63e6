package com.brivofen.data.storage

import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.windows.WindowsDpapi
import java.io.File
import java.io.IOException
import com.brivofen.util.DesktopOs

/**
 * Windows secure store — a JSON file in the app's `secure` directory, sealed with DPAPI.
 *
 * When DPAPI is unusable in this process the store falls back to a plaintext file. Values
 * left in that file are moved into the DPAPI file the next time DPAPI is usable.
 *
 * Write errors are not thrown: a value that could not be persisted lives in memory only.
 */
class WindowsSecureStore : SecureStore {

    private val service: String = DEFAULT_SERVICE

    private val lock = Any()

    /**
     * Opened lazily on first access, under lock; null until then.
     */
    private var vault: SecureFileVault? = null

    /**
     * The old plaintext file, retained ONLY when the values carried out of it could not be
     * written to the DPAPI file yet. It is destroyed after the next successful flush.
     */
    private var pendingPlaintext: SecureFileVault? = null

    override fun getString(key: String): String? = synchronized(lock) { vault().read(key) }

    override fun putString(key: String, value: String) = synchronized(lock) {
        afterFlush(vault().write(key, value))
    }

    override fun remove(key: String) = synchronized(lock) { afterFlush(vault().delete(key)) }

    /**
     * Overridden so every key's deletion runs through afterFlush; each key still flushes
     * separately.
     */
    override fun remove(vararg keys: String) = synchronized(lock) {
        keys.forEach { afterFlush(vault().delete(it)) }
    }

    /**
     * Call only while holding lock. The codec chosen here is fixed for the store's lifetime, so
     * DPAPI availability is never re-checked.
     */
    private fun vault(): SecureFileVault = vault ?: open().also { vault = it }

    /**
     * Choose a codec this process can actually use.
     *
     * Unusable DPAPI degrades the *codec* to plaintext instead of failing the store.
     */
    private fun open(): SecureFileVault {
        val dir = DesktopAppPaths.subdir(SECURE_DIR_NAME)
        val plaintextFile = File(dir, "$service.json")
        if (!WindowsDpapi.isAvailable) {
            println("W/WindowsSecureStore: DPAPI is unusable in this process — falling back to ${plaintextFile.absolutePath} (NOT encrypted)")
            return SecureFileVault(plaintextFile)
        }

        // Separate extensions keep the plaintext and DPAPI documents from ever sharing a file.
        val encrypted = SecureFileVault(File(dir, "$service.dpapi"), DpapiCodec)
        carryBackPlaintext(plaintextFile, encrypted)
        return encrypted
    }

    /**
     * Retire the plaintext file, but never before its contents are somewhere that outlives
     * the session.
     *
     * The values move to the DPAPI file first, and only a flush that reached disk frees the
     * plaintext file to go.
     */
    private fun carryBackPlaintext(plaintextFile: File, encrypted: SecureFileVault) {
        if (!plaintextFile.isFile) return
        val leftover = SecureFileVault(plaintextFile)

        // Seed them in one flush, not one per value: the dpapi document is rewritten whole on
        // every flush.
        val carried = leftover.snapshot()
        // writeAll puts the values in memory even when the flush fails, so they stay readable this
        // session. Where a key exists in both files, the plaintext value wins.
        if (carried.isNotEmpty() && !encrypted.writeAll(carried)) {
            println("W/WindowsSecureStore: could not persist the carried-back values yet — keeping ${plaintextFile.absolutePath} until the next successful write")
            pendingPlaintext = leftover
            return
        }

        // Reached only when nothing needed carrying or the carried values reached disk.
        leftover.destroy()
        if (carried.isNotEmpty()) {
            println("W/WindowsSecureStore: moved ${carried.size} value(s) from ${plaintextFile.absolutePath} into the DPAPI store")
        }
    }

    /**
     * Once a flush of the DPAPI document reached disk, it holds what the retained plaintext
     * file was trusted with, so that file is removed.
     */
    private fun afterFlush(persisted: Boolean) {
        if (persisted) {
            // A delete of an absent key reports false, so it never frees the retained file.
            pendingPlaintext?.destroy()
            pendingPlaintext = null
        }
    }

    private object DpapiCodec : VaultCodec {
        override fun encode(plain: ByteArray): ByteArray = try {
            WindowsDpapi.protect(plain)
        } catch (cause: Throwable) {
            // Wrapped as IOException so that a failed encode makes flush return false and a failed
            // decode makes the vault discard the file.
            throw IOException("DPAPI refused to encrypt", cause)
        }

        override fun decode(stored: ByteArray): ByteArray = try {
            WindowsDpapi.unprotect(stored)
        } catch (cause: Throwable) {
            throw IOException("DPAPI could not decrypt", cause)
        }
    }

    private companion object {
        const val DEFAULT_SERVICE = "com.vaultvpn.desktop"

        /** Directory the store writes to, via [DesktopAppPaths.subdir]. */
        const val SECURE_DIR_NAME = "secure"
    }
}

/**
 * Tag for log output from this file, named after WindowsSecureStore.
 */
private const val LOG_TAG = "WindowsSecureStore"

/**
 * Picks the JVM [SecureStore] for the runtime OS: [WindowsSecureStore] on Windows,
 * [DesktopSecureStore] everywhere else. Decided by [DesktopOs.isWindows].
 */
fun createDesktopSecureStore(): SecureStore =
    if (DesktopOs.isWindows()) WindowsSecureStore() else DesktopSecureStore()
