package com.brivofen.data.realdelay

import com.brivofen.data.server.ServerConfigData
import com.brivofen.vpn.dialProtocol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Owner-scoped, debounced persistence of [CachedServerKey]s.
 *
 * STORAGE
 * The whole document lives in ONE [ServerKeyVault] entry and carries `{v, owner, keys}`.
 * The owner boundary is HARD: the first access that resolves an owner different from the
 * document's owner drops every key (memory and vault) before anything serves. Only usable
 * keys are loaded, and unusable ones are swept again before each write. v is a format
 * version; unknown versions are discarded, never migrated.
 *
 * PERSISTENCE
 * [mutate] (and so [put]) changes the in-memory map immediately but coalesces into ONE disk
 * write after a 2 s debounce. [clear] bypasses the debounce and wipes the vault at once.
 *
 * DELETION GATE
 * [distrusted] holds the keys that must not be trusted; [put] removes the stored key from it.
 *
 * THREADING
 * One [Mutex] guards the map and owner; vault I/O runs on the caller's coroutine under it,
 * keeping intra-process ordering.
 */
class ServerKeyStore(
    private val vault: ServerKeyVault,
    /** Resolves the current owner; null = logged out. */
    private val owner: suspend () -> String?,
    private val scope: CoroutineScope,
    /** Injected clock used for usability checks. */
    private val nowEpochMs: () -> Long,
    private val log: (String) -> Unit
) {
    /** Guards [keys], [documentOwner], [loaded] and [writeScheduled]. */
    private val mutex = Mutex()
    private var loaded = false
    private var documentOwner: String? = null
    private val keys = LinkedHashMap<RealDelayKey, CachedServerKey>()
    private var writeScheduled = false

    /** The deletion gate — see class doc. */
    val distrusted = MutableStateFlow<Set<RealDelayKey>>(emptySet())

    /** Store one key record, replacing any record for the same server and protocol.
     *  Returns the stored record, null when the owner is unknown (logged out) and nothing
     *  was stored. A stored key is removed from [distrusted]. */
    suspend fun put(serverId: String, data: ServerConfigData, source: KeySource): CachedServerKey? {
        // The cached copy keeps the config's third property out (set to null).
        val key = CachedServerKey(
            serverId, data.dialProtocol(), nowEpochMs(), source,
            data.copy(data.component1(), data.component2(), null)
        )
        val leg = RealDelayKey(serverId, key.protocol)
        val stored = mutate {
            it[leg] = key
            key
        }
        if (stored != null) {
            distrusted.update { it - leg }
        }
        return stored
    }

    /** Read under the lock. Null = unknown owner (logged out); the caller then
     *  must not serve ANY offline answer. The boundary check runs here — see class doc. */
    suspend fun <T> read(block: (Map<RealDelayKey, CachedServerKey>) -> T): T? =
        mutex.withLock {
            val current = owner() ?: return@withLock null
            adoptLocked(current)
            block(keys)
        }

    /** Mutate under the lock; schedules a debounced write ONLY when [block] actually changed
     *  the map. Null = unknown owner — [block] is not run. */
    suspend fun <T> mutate(block: (MutableMap<RealDelayKey, CachedServerKey>) -> T): T? =
        mutex.withLock {
            val current = owner() ?: return@withLock null
            adoptLocked(current)
            // Snapshot before running the block, so only a real change in content schedules a
            // write; putting an equal record back leaves the disk alone.
            val before = keys.toMap()
            val result = block(keys)
            if (keys != before) scheduleWriteLocked()
            result
        }

    /**
     * Immediate wipe of memory and vault (no write coalescing). Returns how many in-memory
     * keys were dropped.
     */
    suspend fun clear(): Int = mutex.withLock {
        val dropped = keys.size
        // Marked loaded so a later access never re-reads the vault, even if the vault clear below
        // failed; a null owner lets the next resolved owner adopt the empty store.
        loaded = true
        documentOwner = null
        keys.clear()
        attempt("clear") { vault.clear() }
        dropped
    }

    // ── internals ──

    /**
     * Owner boundary read-through. First resolve lazy-loads; any resolution that isn't the
     * document's owner drops keys + store and is logged (counts only).
     */
    private suspend fun adoptLocked(current: String) {
        if (!loaded) {
            loaded = true
            loadLocked()
        }
        // Runs after the lazy load, so a stored document from another owner is wiped on first
        // access.
        if (documentOwner == current) return
        if (documentOwner == null) {
            // Fresh store (or only a discarded/corrupt document ever existed): own it.
            documentOwner = current
            return
        }
        // Owner CHANGED — a past session's offline material must never serve it.
        log("key cache: session owner changed — dropping ${keys.size} keys")
        keys.clear()
        // A failed vault wipe is only logged; memory is still cleared and the new owner adopted.
        attempt("wipe") { vault.clear() }
        documentOwner = current
    }

    private suspend fun loadLocked() {
        // An empty or unreadable vault leaves the owner null, so the first resolved owner adopts
        // the store.
        val raw = attempt("read") { vault.read() } ?: return // nothing readable — run keyless
        val doc = attempt("decode") { json.decodeFromString(ServerKeyDocument.serializer(), raw) }
        if (doc == null || doc.v != 1) {
            // Unintelligible or unknown version: discard, never migrate. The vault entry is
            // cleared so the failure happens once.
            log("key cache: stored document unusable — starting empty")
            attempt("discard") { vault.clear() }
            return
        }
        val now = nowEpochMs()
        // The owner is kept even if every key is filtered out, so the boundary check still
        // applies.
        documentOwner = doc.owner
        // Only keys still usable now are loaded.
        doc.keys
            .filter { it.isUsableAt(now) }
            .forEach { keys[RealDelayKey(it.serverId, it.protocol)] = it }
    }

    private fun scheduleWriteLocked() {
        // At most one write is pending. Later mutations inside the window fold into it, because
        // the write reads the map when it fires.
        if (writeScheduled) return
        writeScheduled = true
        scope.launch {
            // The window starts at the first change: changes at 0 s, 0.5 s and 1.9 s produce one
            // write at about 2 s.
            delay(2000L) // debounce window
            mutex.withLock {
                // Reset before persisting, under the lock, so a mutation made after this point
                // schedules a fresh write.
                writeScheduled = false
                persistLocked()
            }
        }
    }

    /** Usability sweep on the way OUT, then one vault write (or clear when there is no owner
     *  or nothing usable remains). */
    private suspend fun persistLocked() {
        val now = nowEpochMs()
        // Expired keys also leave memory, not just the written document.
        keys.values.removeAll { !it.isUsableAt(now) }
        val currentOwner = documentOwner
        // Without an owner there is nothing to bind the document to: the vault is cleared
        // and the keys stay in memory only.
        if (currentOwner == null || keys.isEmpty()) {
            attempt("clear") { vault.clear() }
            return
        }
        val doc = ServerKeyDocument(owner = currentOwner, keys = keys.values.toList())
        attempt("write") { vault.write(json.encodeToString(ServerKeyDocument.serializer(), doc)) }
    }

    /** Log-and-swallow vault I/O failures; cancellation is rethrown. */
    private inline fun <T> attempt(step: String, block: () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate, not be logged and swallowed as an I/O failure.
            throw cancelled
        } catch (err: Throwable) {
            log("key cache: vault $step failed (${err::class.simpleName})")
            null
        }

    private companion object {
        val json = Json {
            ignoreUnknownKeys = true
            // Fields left at their default values are still written to the document.
            encodeDefaults = true
        }
    }
}
