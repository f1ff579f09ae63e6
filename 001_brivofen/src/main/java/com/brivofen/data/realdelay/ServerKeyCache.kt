package com.brivofen.data.realdelay

import com.brivofen.data.auth.TokenManager
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ServerConfigData
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The live, per-leg cached server-key set.
 *
 * This facade wires behaviour to persistence:
 *  - write-through on walk success, and on a probe's result;
 *  - [distrust] of legs, which marks them and drops their cached keys;
 *  - invalidation when a walk refuses premium;
 *  - a "now" snapshot + age at every read;
 *  - [valid]: the gate that decides whether a cached key may be served;
 *  - a wipe when the session ends.
 *
 * @param owner resolves the signed-in account id.
 * @param nowEpochMs injectable clock so expiry is deterministically
 * testable.
 */
class ServerKeyCache(
    vault: ServerKeyVault,
    owner: suspend () -> String?,
    private val scope: CoroutineScope,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val log: (String) -> Unit = {},
) {
    private val store = ServerKeyStore(vault, owner, scope, nowEpochMs, log)

    /**
     * Legs whose cached key must not be served. [valid] returns null for
     * any leg in this set.
     */
    val distrustedLegs: StateFlow<Set<RealDelayKey>> = store.distrusted.asStateFlow()

    /**
     * The cached key of the leg, if the leg is not distrusted and the key is
     * usable at the current time. Null means no cached key may be used.
     */
    suspend fun valid(serverId: String, protocol: ConcreteProtocol): CachedServerKey? {
        val leg = RealDelayKey(serverId, protocol)
        // Distrust is checked before the read, so a key still stored for a distrusted leg is never
        // served.
        if (leg in store.distrusted.value) return null
        val now = nowEpochMs()
        val key = store.read { it[leg] }
        return key?.takeIf { it.isUsableAt(now) }
    }

    /** Age of a key at read time, never negative. */
    fun ageMs(key: CachedServerKey): Long = (nowEpochMs() - key.fetchedAtEpochMs).coerceAtLeast(0)

    /**
     * Write-through from a walk. Runs in the background; failures other than
     * cancellation are logged.
     */
    fun rememberFromWalk(serverId: String, data: ServerConfigData) {
        scope.launch {
            runCatching {
                store.put(serverId, data, KeySource.WALK)
            }.onSuccess { key ->
                if (key != null) log("key cached walk ${key.serverId}/${key.protocol.toPinValue()}")
            }.onFailure { e ->
                if (e !is CancellationException) {
                    log("key cache: walk write failed (${e::class.simpleName})")
                }
            }
        }
    }

    /**
     * A walk refused premium — drop every cached key of the server. Runs in
     * the background; failures other than cancellation are logged.
     */
    fun forgetFromWalk(serverId: String) {
        scope.launch {
            runCatching { invalidate(serverId, null, "premium refusal (walk)") }
                .onFailure { e ->
                    if (e !is CancellationException) {
                        log("key cache: walk drop failed (${e::class.simpleName})")
                    }
                }
        }
    }

    /** Write-through from a probe; returns the stored key, if any. */
    suspend fun putFromProbe(serverId: String, data: ServerConfigData): CachedServerKey? {
        return store.put(serverId, data, KeySource.PROBE)
    }

    /**
     * Marks [legs] as distrusted at once, then drops their cached keys in the
     * background; failures other than cancellation are logged.
     */
    fun distrust(legs: Set<RealDelayKey>, reason: String) {
        // An empty set neither updates the flow nor launches a job.
        if (legs.isEmpty()) return
        // The legs are marked before their keys are dropped, so valid() refuses them at once, even
        // while the background removal is still pending.
        store.distrusted.update { it + legs }
        scope.launch {
            runCatching {
                // If one invalidation throws, the remaining legs keep their keys, but they stay
                // distrusted and valid() still refuses them.
                for (leg in legs) invalidate(leg.serverId, leg.protocol, reason)
            }.onFailure { e ->
                if (e !is CancellationException) {
                    log("key cache: distrust drop failed (${e::class.simpleName})")
                }
            }
        }
    }

    /**
     * Drop the cached keys of [serverId] — the given protocol, or every
     * protocol when [protocol] is null.
     */
    suspend fun invalidate(serverId: String, protocol: ConcreteProtocol?, reason: String) {
        val dropped = store.mutate { keys ->
            val before = keys.size
            // Removing from the key view removes whole entries. A null protocol matches every
            // protocol of the server.
            keys.keys.removeAll { it.serverId == serverId && (protocol == null || it.protocol == protocol) }
            before - keys.size
        } ?: 0
        if (dropped > 0) log("key dropped ${serverId}/${protocol?.toPinValue() ?: "all"}: $reason")
    }

    /** Drop the keys of servers that are not in [serverIds]. */
    suspend fun retainOnly(serverIds: Set<String>) {
        val dropped = store.mutate { keys ->
            val before = keys.size
            keys.keys.retainAll { it.serverId in serverIds }
            before - keys.size
        } ?: 0
        if (dropped > 0) log("key cache: $dropped keys of servers no longer eligible dropped")
    }

    /** Full clear of the cache and its distrust marks, logged with [reason]. */
    suspend fun clear(reason: String): ClearedKeys {
        val dropped = store.clear()
        val distrusted = store.distrusted.getAndUpdate { emptySet() }.size
        // This is logged even when no keys were dropped.
        log("key cache cleared ($reason): $dropped keys")
        return ClearedKeys(dropped, distrusted)
    }

    /** A protocol switch: no key cached so far is served again; all are dropped at once. */
    suspend fun disableAllAdmission() {
        val dropped = store.mutate { keys -> keys.size.also { keys.clear() } } ?: 0
        if (dropped > 0) log("key cache: $dropped keys dropped (protocol switched)")
    }

    /**
     * Wipe the cache the moment the client is signed out after having been
     * signed in within this collection. Being logged out from the start does
     * not wipe.
     */
    fun watchSession(isLoggedIn: Flow<Boolean>) {
        scope.launch {
            var sessionSeen = false
            // distinctUntilChanged turns repeated false values into one clear. For example, false,
            // true, false, false clears once, and a lone false never clears.
            isLoggedIn.distinctUntilChanged().collect { loggedIn ->
                if (loggedIn) sessionSeen = true else if (sessionSeen) clear("session ended")
            }
        }
    }
}

/**
 * Null when logged out or without a user id. Otherwise user "42" on device "abc" gives "42|abc".
 */
internal suspend fun com.brivofen.data.auth.TokenManager.serverKeyOwner(): String? {
    if (!isLoggedIn().value) return null
    val user = currentUser.first()
    val uid = user?.userId ?: return null
    return "$uid|${getOrCreateDeviceId()}"
}

/**
 * Invalidate the cached keys for both endpoints of a Double VPN route after it is
 * torn down. Keys for other servers are untouched.
 *
 * Goes through [ServerKeyCache.distrust] with the `"Double VPN route torn down"` reason.
 */
fun ServerKeyCache.markRouteTornDown(entryServerId: String, exitServerId: String) {
    // Only XRAY keys. If entry and exit match, the set holds one key.
    val keys = setOf(
        RealDelayKey(entryServerId, ConcreteProtocol.XRAY),
        RealDelayKey(exitServerId, ConcreteProtocol.XRAY),
    )
    distrust(keys, "Double VPN route torn down")
}
