package com.brivofen.data.storage

import java.io.File
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Small key/value file — the container the desktop store keeps its entries in.
 *
 * The whole map is one document, rewritten atomically on every change. The bytes are whatever
 * [codec] says they are; the document shape is identical on disk either way.
 *
 * NOT thread-safe by itself: callers serialise every access through their own lock.
 */
internal class SecureFileVault(
    /** The backing file. Deleted when it cannot be read back. */
    private val file: File,
    private val codec: VaultCodec = VaultCodec.Plaintext,
) {
    /**
     * Loaded once, in the constructor: an unreadable file is already deleted by the time the vault
     * exists.
     */
    private val entries: MutableMap<String, String> = load()

    fun read(key: String): String? = entries[key]

    /**
     * @return whether the document reached the disk — `false` means the value lives in memory
     *   only and will vanish on restart.
     */
    fun write(key: String, value: String): Boolean {
        // Memory is updated before the flush, so a failed flush still leaves the value readable
        // until restart.
        entries[key] = value
        return flush()
    }

    /**
     * Apply [values] as a single flush.
     *
     * @return whether the document reached the disk
     */
    fun writeAll(values: Map<String, String>): Boolean {
        entries.putAll(values)
        return flush()
    }

    /**
     * @return whether the removal reached the disk — `false` also when the key was absent,
     *   in which case nothing is written.
     */
    fun delete(key: String): Boolean {
        val absent = entries.remove(key) == null
        // Short-circuit: an absent key skips the flush entirely.
        return !absent && flush()
    }

    /** A defensive copy of what is stored now — used to carry a plaintext fallback across. */
    fun snapshot(): Map<String, String> = entries.toMap()

    /** Empty the store AND remove it from disk. */
    fun destroy() {
        entries.clear()
        // A file that will not delete is overwritten with an empty document instead, so the
        // secrets do not stay on disk.
        if (file.exists() && !file.delete()) {
            println("W/DesktopSecureStore: could not delete ${file.absolutePath} — overwriting it with an empty document")
            // Its result is ignored; a failed overwrite shows only in flush's own error line.
            flush()
        }
    }

    /**
     * A file that cannot be read or parsed is *not* a normal first run.
     *
     * The vault starts empty, but the next successful [write] replaces the whole document,
     * so the value that was unreadable is lost — which is why this is never silent.
     */
    private fun load(): MutableMap<String, String> = try {
        // A missing file, or a path that is not a regular file, is a normal first run, which is
        // empty and silent.
        if (!file.isFile) mutableMapOf()
        else storeJson.decodeFromString<SecureVaultFile>(
            codec.decode(file.readBytes()).decodeToString(),
        ).values.toMutableMap()
    } catch (cause: SerializationException) {
        discard(cause)
    } catch (cause: IOException) {
        // Only these two are caught, so a codec must report failure as IOException to land here;
        // anything else escapes the constructor.
        discard(cause)
    }

    private fun discard(cause: Exception): MutableMap<String, String> {
        println("W/DesktopSecureStore: ${file.absolutePath} is unreadable (${cause.message}) — starting empty (stored session is lost)")
        // The delete result is ignored: if it fails, the next flush overwrites the file anyway.
        file.delete()
        return mutableMapOf()
    }

    private fun flush(): Boolean = try {
        val bytes = storeJson.encodeToString(SecureVaultFile(entries)).encodeToByteArray()
        writeFileAtomically(file, codec.encode(bytes))
        true
    } catch (cause: IOException) {
        println("E/DesktopSecureStore: could not persist ${file.absolutePath}: ${cause.message}")
        false
    }
}
