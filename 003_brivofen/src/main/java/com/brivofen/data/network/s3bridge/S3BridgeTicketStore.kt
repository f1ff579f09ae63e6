/*
 * Keeps a per-env pool of fetch tickets as one JSON list in a string preference, plus a separate
 * high-water mark for manifest seq. Each ticket mutation loads the list, filters out near-expiry
 * entries, and saves the result while holding the mutex, so every take or add also prunes storage.
 * Batches enter through addBatch, hasPersonal checks without consuming, and takePersonal hands
 * each ticket out once.
 */
package com.brivofen.data.network.s3bridge

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stores purchased S3 Bridge fetch tickets in [PreferencesStore].
 *
 * Concurrency: all read-modify-write operations are serialized with one
 * [Mutex].
 *
 * @property preferences storage backend.
 * @property env backend env name namespacing the keys so one env's tickets
 * are never read under another env.
 */
class S3BridgeTicketStore(
    private val preferences: PreferencesStore,
    env: String,
) {
    /**
     * The env suffix separates pools, e.g. env "prod" gives key "s3_bridge_tickets_v1_prod".
     */
    private val ticketsKey = "s3_bridge_tickets_v1_$env"

    private val seqKey = "s3_bridge_manifest_seq_v1_$env"

    private val mutex = Mutex()

    /**
     * Ignoring unknown keys lets stored entries with extra fields still decode instead of load
     * falling back to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Removes and returns the usable ticket with the nearest `exp`. The
     * remaining usable tickets are persisted without the returned one before
     * the mutex releases, so two concurrent takers can never see one ticket.
     *
     * @param nowEpochSeconds current unix time.
     * @return one reserved ticket, or `null` when no ticket has
     * `exp > now + 60`.
     */
    internal suspend fun takePersonal(nowEpochSeconds: Long): StoredTicket? =
        mutex.withLock {
            // Sorting ascending by exp puts the ticket closest to expiry first, so it is spent
            // before it lapses.
            val usable =
                load()
                    .filter { it.isUsableAt(nowEpochSeconds) }
                    .sortedBy { it.exp }
            val reserved = usable.firstOrNull()
            // Saving even when nothing is reserved writes back the pruned list, or removes the key
            // once no usable ticket remains.
            save(if (reserved == null) usable else usable.drop(1))
            reserved
        }

    /**
     * True when a usable personal ticket exists. Does NOT consume one.
     */
    suspend fun hasPersonal(nowEpochSeconds: Long): Boolean =
        mutex.withLock {
            load().any { it.isUsableAt(nowEpochSeconds) }
        }

    /**
     * Merges a purchased batch: drops already-expired/near-expiry tickets,
     * drops items whose key or URL shape doesn't match, skips keys already
     * in the pool, and trims to [MAX_TICKETS] keeping the farthest-expiring.
     * The batch's `responseBase` lands on every new ticket.
     */
    suspend fun addBatch(
        batch: TicketBatch,
        nowEpochSeconds: Long,
    ) = mutex.withLock {
        if (!batch.responseBase.isHttpsBase()) return@withLock // refuse the whole batch
        // Known keys come only from still-usable tickets, so a key whose stored ticket has lapsed
        // can be added again.
        val usable = load().filter { it.isUsableAt(nowEpochSeconds) }
        val knownKeys = usable.mapTo(LinkedHashSet()) { it.key }
        val newTickets =
            batch.items
                .filter {
                    // distinctBy below keeps only the first item of each key within the batch,
                    // after this filter has removed keys already in the pool.
                    TICKET_KEY.matches(it.key) &&
                        it.url.startsWith(HTTPS) &&
                        !knownKeys.contains(it.key)
                }
                .distinctBy { it.key }
                .map {
                    StoredTicket(
                        key = it.key,
                        url = it.url,
                        exp = it.exp,
                        responseBase = batch.responseBase,
                    )
                }
                .filter { it.isUsableAt(nowEpochSeconds) }
        // With 60 pooled and 10 new usable tickets, sorting by exp descending and taking 64 drops
        // the six nearest-expiring, new or old.
        val merged =
            (usable + newTickets)
                .sortedByDescending { it.exp }
                .take(MAX_TICKETS)
        save(merged)
    }

    /**
     * Drops every personal ticket.
     */
    suspend fun dropPersonal() =
        mutex.withLock {
            preferences.remove(ticketsKey)
        }

    /**
     * Highest manifest `seq` recorded so far, or 0 when none (or an
     * unparsable value) is stored.
     */
    suspend fun highestSeq(): Long = preferences.getString(seqKey)?.toLongOrNull() ?: 0L

    /**
     * Records a manifest seq. Only ever raises the mark.
     */
    suspend fun recordSeq(seq: Long) =
        mutex.withLock {
            // highestSeq takes no lock, so calling it here does not block on the non-reentrant
            // Mutex; with 5 stored, recording 5 or 4 writes nothing.
            if (seq > highestSeq()) preferences.putString(seqKey, seq.toString())
        }

    private suspend fun load(): List<StoredTicket> {
        val text = preferences.getString(ticketsKey) ?: return emptyList()
        // Unparsable stored text yields an empty pool, and the next save replaces it.
        return runCatching {
            json.decodeFromString(ListSerializer(StoredTicket.serializer()), text)
        }.getOrDefault(emptyList())
    }

    private suspend fun save(tickets: List<StoredTicket>) {
        // Removing the key rather than writing an empty array keeps storage absent for an empty
        // pool; load treats both as empty.
        if (tickets.isEmpty()) {
            preferences.remove(ticketsKey)
        } else {
            preferences.putString(
                ticketsKey,
                json.encodeToString(ListSerializer(StoredTicket.serializer()), tickets),
            )
        }
    }

    /** True while the ticket expires more than [TICKET_MARGIN_SECONDS] after now. */
    private fun StoredTicket.isUsableAt(nowEpochSeconds: Long): Boolean =
        exp > nowEpochSeconds + TICKET_MARGIN_SECONDS

    /**
     * MAX_TICKETS and TICKET_MARGIN_SECONDS are const and public, so other code can use the same
     * limits.
     */
    companion object {
        /** Maximum retained tickets. */
        const val MAX_TICKETS = 64

        /** Seconds past "valid" at which a ticket counts as already expired. */
        const val TICKET_MARGIN_SECONDS = 60L

        /**
         * The accepted ticket key shape: `q/` + 32 lowercase hex chars.
         */
        val TICKET_KEY = Regex("^q/[0-9a-f]{32}$")

        private const val HTTPS = "https://"

        /** A usable `responseBase` is `https://` + a trailing slash. */
        fun String.isHttpsBase(): Boolean = startsWith(HTTPS) && endsWith("/")
    }
}
