package com.brivofen.data.storage

import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopOs
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Desktop [SecureStore] backed by the **macOS login Keychain**.
 *
 * Values live as **generic-password items** of a single service
 * (`com.vaultvpn.desktop`), one item per key, written through `/usr/bin/security`:
 *
 *  * `putString` → `add-generic-password -U` with the secret delivered over **standard input**
 *    (`-w` with no argument reads it, twice — once for the item, once to confirm). The value
 *    is therefore never on a command line.
 *  * `getString` → `find-generic-password -w`, with exit 44 meaning "no such item".
 *
 * Values that cannot be stored as a single item are Base64-encoded and split across chunk
 * items, with a header item under the key itself pointing at them.
 *
 * When the Keychain is unusable (not macOS, `security` missing, a write failing or timing out) the
 * store degrades to the 0600 plaintext file backend for the rest of this process. On the next
 * launch with a usable Keychain, the contents of that file are moved back into the Keychain.
 *
 * @see SecureFileVault the Keychain-less backend this degrades to
 */
class DesktopSecureStore : SecureStore {

    private val service: String = "com.vaultvpn.desktop"
    private val lock: Any = Any()

    /** Values read or written in this process; a `null` entry means the key is known to be absent. */
    private val cache = HashMap<String, String?>()

    /** The file backend this process has degraded to, if any. */
    private var fallback: SecureFileVault? = null

    /** Whether this process has already tried to move a fallback file back into the Keychain. */
    private var carryBackAttempted: Boolean = false

    /**
     * Whether the Keychain can be used at all, decided once per process. On non-macOS it is
     * `false`, so every operation goes straight to the 0600 file backend.
     */
    private val keychainSupported: Boolean by lazy {
        // Evaluated once, under whatever thread first touches it. A security binary that
        // disappears later is caught by runSecurity instead.
        DesktopOs.isMac() && File(SECURITY_PATH).canExecute()
    }

    // ------------------------------------------------------------------------------------
    // SecureStore
    // ------------------------------------------------------------------------------------

    override fun getString(key: String): String? = synchronized(lock) {
        // containsKey is needed because a null entry is a cached "absent" and must not trigger
        // another backend read.
        if (cache.containsKey(key)) return@synchronized cache[key]
        when (val outcome = readThrough(key)) {
            is KeychainOutcome.Found -> {
                cache[key] = outcome.value
                outcome.value
            }
            KeychainOutcome.Missing -> {
                cache[key] = null
                null
            }
            // The store could not tell us. Absorb it for this call only, so a transient
            // `security` failure does not freeze the key as "absent" for the rest of the process.
            KeychainOutcome.Unusable -> null
        }
    }

    override fun putString(key: String, value: String) = synchronized(lock) {
        writeThrough(key, value)
        cache[key] = value
    }

    override fun remove(key: String) {
        synchronized(lock) {
            if (deleteThrough(key)) {
                cache[key] = null
            } else {
                // Could not confirm a successful delete. Forget only *this* process's cache:
                // the next read checks the backend again instead of trusting a stale local value.
                cache.remove(key)
            }
        }
    }

    override fun remove(vararg keys: String) = synchronized(lock) {
        // The monitor is reentrant, so each single-key remove takes the same lock again. A failed
        // delete for one key does not stop the others.
        keys.forEach { remove(it) }
    }

    // ------------------------------------------------------------------------------------
    // Backend selection
    // ------------------------------------------------------------------------------------

    private fun readThrough(key: String): KeychainOutcome {
        val vault = activeFallback()
        return if (vault != null) vault.read(key).toOutcome() else readFromKeychain(key)
    }

    private fun writeThrough(key: String, value: String) {
        val vault = activeFallback()
        if (vault != null) {
            vault.write(key, value)
        } else if (!writeToKeychain(key, value)) {
            // Once degraded, the file serves every later read and write in this process, including
            // keys whose values only exist in the Keychain.
            degradeToFile("write '$key'").write(key, value)
        }
    }

    /** Returns whether the key is known to be gone from every backend that may hold it. */
    private fun deleteThrough(key: String): Boolean {
        val vault = activeFallback() ?: return deleteFromKeychain(key)
        vault.delete(key)
        // The Keychain may still hold an older copy of the key.
        return if (keychainSupported) deleteFromKeychain(key) else true
    }

    /** The file backend to use, or `null` when the Keychain is in use. */
    private fun activeFallback(): SecureFileVault? {
        // Runs once per process, on the first operation of any kind, while the caller holds the
        // lock.
        if (!carryBackAttempted) {
            carryBackAttempted = true
            carryBackFallbackFile()
        }

        // Once set, fallback is returned for the rest of the process. The Keychain is never
        // retried after a failure.
        return fallback ?: if (keychainSupported) {
            null
        } else {
            // Keychain unavailable — serve from the 0600 file directly.
            degradeToFile("use the Keychain on this platform")
        }
    }

    /**
     * Moves the values of a 0600 fallback file left by an earlier process back into the
     * Keychain. If any value cannot be written, the file is kept and used as this process's
     * backend.
     */
    private fun carryBackFallbackFile() {
        val file = fallbackFile()
        // A missing or zero-length file leaves nothing to move, so the Keychain is used directly.
        if (!keychainSupported || !file.isFile || file.length() == 0L) {
            return
        }

        val vault = SecureFileVault(file)
        val fallbackContents = vault.snapshot()
        // A file that parses to no entries is removed rather than kept as a backend.
        if (fallbackContents.isEmpty()) {
            vault.destroy()
            return
        }

        // all() stops at the first failed write, so later values are not tried. Values written
        // before the failure stay in the Keychain, and the file is kept whole either way.
        val carriedBack = fallbackContents.all { (key, value) -> writeToKeychain(key, value) }
        if (carriedBack) {
            println("W/DesktopSecureStore: moved ${fallbackContents.size} value(s) from ${file.absolutePath} back into the Keychain")
            vault.destroy()
        } else {
            println("W/DesktopSecureStore: could not move ${file.absolutePath} back into the Keychain — using it as this process's backend")
            fallback = vault                            // the Keychain could not take it yet
        }
    }

    private fun fallbackFile(): File = File(DesktopAppPaths.subdir("secure"), "$service.json")

    private fun degradeToFile(what: String): SecureFileVault {
        // Reusing the existing vault keeps one file backend per process.
        fallback?.let { return it }
        val file = fallbackFile()
        println("W/DesktopSecureStore: Keychain unusable (could not $what) — falling back to ${file.absolutePath} (0600 plaintext)")
        return SecureFileVault(file).also { fallback = it }
    }

    // ------------------------------------------------------------------------------------
    // Keychain (via /usr/bin/security)
    // ------------------------------------------------------------------------------------

    /** Reads a key, reassembling a chunked value; an unusable Keychain is reported to the caller. */
    private fun readFromKeychain(key: String): KeychainOutcome {
        val first = readItem(key)
        // An unusable read does not degrade the store: like a missing item it is returned as-is,
        // for the key here and for its chunks further down.
        if (first !is KeychainOutcome.Found) {
            return first
        }
        if (!first.value.startsWith(CHUNK_MARKER)) {
            return first
        }
        return readChunked(key, first.value)
    }

    private fun readChunked(key: String, header: String): KeychainOutcome {
        // A header of "=?vvchunk?4" gives a count of 4. A count that does not parse, is negative,
        // or is above MAX_CHUNKS becomes -1, which the next lines turn into Missing without
        // reading any chunk.
        val count = header.removePrefix(CHUNK_MARKER).toIntOrNull()
            ?.takeIf { it in 0..MAX_CHUNKS } ?: -1
        // The capacity is clamped at zero because a negative initial capacity makes ArrayList
        // throw.
        val parts = ArrayList<String>(maxOf(count, 0))
        var failure: KeychainOutcome? = if (count >= 0) null else KeychainOutcome.Missing
        var index = 0
        while (failure == null && index < count) {
            when (val chunk = readItem(chunkAccount(key, index))) {
                is KeychainOutcome.Found -> parts.add(chunk.value)
                KeychainOutcome.Missing -> failure = KeychainOutcome.Missing
                KeychainOutcome.Unusable -> failure = KeychainOutcome.Unusable
            }
            index++
        }
        if (failure != null) {
            val kind = if (failure == KeychainOutcome.Unusable) "could not be read" else "is incomplete"
            println("W/DesktopSecureStore: chunked value for '$key' $kind (header '$header')")
            return failure
        }
        return decodeBase64(parts.joinToString(separator = "")).toOutcome()
    }

    /**
     * Stores a value, writing Base64 chunk items first when needed. The header is written last,
     * so it only ever points at chunks that were written; on failure the header item is deleted.
     */
    private fun writeToKeychain(key: String, value: String): Boolean {
        val chunks = if (fitsInOneItem(value)) {
            emptyList()                                 // stored directly under the key
        } else {
            // Base64 turns any value into a single line with no whitespace, so newlines,
            // surrounding spaces or a leading marker survive the stdin path. For example, a
            // 300-byte value becomes 400 Base64 chars, split into chunks of 120, 120, 120 and 40.
            encodeBase64(value).chunked(CHUNK_SIZE)
        }
        // The read path refuses a header above MAX_CHUNKS, so such a value could not be read back.
        if (chunks.size > MAX_CHUNKS) {
            println(
                "E/DesktopSecureStore: '$key' needs ${chunks.size} chunks, over the $MAX_CHUNKS " +
                    "this store can read back (~${MAX_CHUNKS * CHUNK_SIZE} Base64 chars) — refusing the Keychain write",
            )
            return false
        }
        // An inline value can never start with CHUNK_MARKER (fitsInOneItem rejects it), so a
        // marker prefix on read always means this header form.
        val header = if (chunks.isEmpty()) value else "$CHUNK_MARKER${chunks.size}"

        val complete =
            chunks.withIndex().all { (index, part) -> writeItem(chunkAccount(key, index), part) } &&
                writeItem(key, header)
        if (complete) {
            // This clears chunk items left by an earlier, longer value. If the old value had 10
            // chunks and the new one has 4, indices 4 to 9 are deleted, and pruning stops after 10
            // to 13 come back as not found.
            pruneChunksFrom(key, chunks.size)
        } else {
            deleteItem(key)
        }
        return complete
    }

    /** Deletes an item and its chunk items; `false` if the Keychain could not be used for it. */
    private fun deleteFromKeychain(key: String): Boolean {
        val root = deleteItem(key)
        val chunksPruned = pruneChunksFrom(key, 0)
        // NotFound on the root item counts as removed. Only an unusable Keychain, for the root or
        // any chunk, makes this false.
        val deleted = root != KeychainDeletion.Unusable && chunksPruned
        if (!deleted) {
            println("E/DesktopSecureStore: '$key' may still be in the Keychain — the removal did not stick")
        }
        return deleted
    }

    /**
     * Deletes chunk items from [firstIndex] on until 4 consecutive indices are not found, the
     * Keychain becomes unusable, or [MAX_CHUNKS] is reached. Returns whether it stayed usable.
     */
    private fun pruneChunksFrom(key: String, firstIndex: Int): Boolean {
        var missesAfterChunk = 0
        var usable = true
        var index = firstIndex
        // Four consecutive misses end the scan, so a run of up to three missing indices inside a
        // chunk range does not stop it early.
        while (usable && missesAfterChunk < 4 && index < MAX_CHUNKS) {
            when (deleteItem(chunkAccount(key, index))) {
                KeychainDeletion.Deleted -> missesAfterChunk = 0
                KeychainDeletion.NotFound -> missesAfterChunk++
                KeychainDeletion.Unusable -> usable = false
            }
            index++
        }
        return usable
    }

    /**
     * Whether the value can be stored as a single inline item: at most [MAX_ITEM_BYTES] of
     * UTF-8, no surrounding whitespace, no CR/LF (a newline would end the `-w` payload on
     * standard input early), and not starting with [CHUNK_MARKER] (it would be read back as a
     * chunk header).
     */
    private fun fitsInOneItem(value: String): Boolean =
        value.toByteArray(Charsets.UTF_8).size <= MAX_ITEM_BYTES &&
            value == value.trim() &&
            value.none { it == '\n' || it == '\r' } &&
            !value.startsWith(CHUNK_MARKER)

    /** Name of the item holding chunk [index] of [key]. */
    private fun chunkAccount(key: String, index: Int): String = "$key#$index"

    private fun readItem(account: String): KeychainOutcome {
        val result = runSecurity(
            args = listOf("find-generic-password", "-s", service, "-a", account, "-w"),
            stdin = null,
        ) ?: return KeychainOutcome.Unusable

        return when (result.exitCode) {
            // security prints the secret followed by a newline. Stripping one trailing newline is
            // lossless here, since inline values never end in whitespace and chunk slices are
            // Base64.
            0 -> KeychainOutcome.Found(result.stdout.removeSuffix("\n"))
            EXIT_ITEM_NOT_FOUND -> KeychainOutcome.Missing
            else -> {
                println("W/DesktopSecureStore: read of '$account' failed (security exit ${result.exitCode})")
                KeychainOutcome.Unusable
            }
        }
    }

    /**
     * The secret is piped to `security` rather than handed to `-w value`, keeping it off the
     * command line. `security` takes the password **twice** from standard input when given no
     * value, so both copies are sent.
     *
     * `-U` makes the write an upsert, so this never fails merely because an item already exists.
     */
    private fun writeItem(account: String, value: String): Boolean {
        val result = runSecurity(
            args = listOf("add-generic-password", "-U", "-s", service, "-a", account, "-w"),
            stdin = "$value\n$value\n",
        )
        // A null result is logged with exit "null".
        if (result == null || result.exitCode != 0) {
            println("W/DesktopSecureStore: write of '$account' failed (security exit ${result?.exitCode})")
        }
        return result?.exitCode == 0
    }

    private fun deleteItem(account: String): KeychainDeletion {
        val result = runSecurity(
            args = listOf("delete-generic-password", "-s", service, "-a", account),
            stdin = null,
        ) ?: return KeychainDeletion.Unusable.also {
            println("W/DesktopSecureStore: delete of '$account' could not run — the item is still in the Keychain")
        }
        return when (result.exitCode) {
            0 -> KeychainDeletion.Deleted
            EXIT_ITEM_NOT_FOUND -> KeychainDeletion.NotFound
            else -> {
                println("W/DesktopSecureStore: delete of '$account' failed (security exit ${result.exitCode})")
                KeychainDeletion.Unusable
            }
        }
    }

    /**
     * Runs a `/usr/bin/security` command with a bounded wait and returns `null` when the
     * Keychain cannot be used, so a hung call does not hang the app.
     */
    private fun runSecurity(args: List<String>, stdin: String?): SecurityCliResult? {
        try {
            val process = ProcessBuilder(listOf(SECURITY_PATH) + args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()

            // Closing stdin signals the end of input.
            process.outputStream.use { out ->
                if (stdin != null) out.write(stdin.toByteArray(Charsets.UTF_8))
            }

            // The process is killed after the timeout, and a null return makes the caller treat
            // the Keychain as unusable.
            if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                println("W/DesktopSecureStore: $SECURITY_PATH did not finish within ${PROCESS_TIMEOUT_SECONDS}s — abandoning the Keychain")
                return null
            }

            val stdout = process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return SecurityCliResult(exitCode = process.exitValue(), stdout = stdout)
        } catch (e: IOException) {
            println("W/DesktopSecureStore: could not run $SECURITY_PATH: ${e.message}")
            return null
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // still see it.
            Thread.currentThread().interrupt()
            println("W/DesktopSecureStore: interrupted while waiting for $SECURITY_PATH: ${e.message}")
            return null
        }
    }

    // ------------------------------------------------------------------------------------

    private fun encodeBase64(value: String): String =
        Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeBase64(encoded: String): String? = try {
        String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        println("W/DesktopSecureStore: chunked value is not valid Base64 (${e.message}) — treating it as absent")
        null
    }

    companion object {
        private const val SECURITY_PATH = "/usr/bin/security"

        /** `security` exit code for an item that does not exist. */
        private const val EXIT_ITEM_NOT_FOUND = 44

        /** How long a `security` call may take before the Keychain is treated as unusable. */
        private const val PROCESS_TIMEOUT_SECONDS = 20L

        /** Most chunk items a value may span (~61440 Base64 chars). */
        private const val MAX_CHUNKS: Int = 512

        /** Size of one chunk's Base64 slice, in characters. */
        private const val CHUNK_SIZE = 120

        /** Header prefix marking a value stored in chunk items. */
        private const val CHUNK_MARKER = "=?vvchunk?"

        /** Largest value, in UTF-8 bytes, stored as a single inline item. */
        private const val MAX_ITEM_BYTES = 128
    }
}
