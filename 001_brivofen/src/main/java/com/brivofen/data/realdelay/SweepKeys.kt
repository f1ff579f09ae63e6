package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.workingset.NodeTier
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.vpn.DialParams
import com.brivofen.vpn.RealDelayConfig
import com.brivofen.vpn.toDialParams

/**
 * The way a round gets its access keys — the hot working set first, then the key cache, then a
 * fetch — and the way a key refused by the ping core is dropped.
 */
internal class SweepKeys(
    private val keyCache: ServerKeyCache,
    private val fetcher: ProbeKeyFetcher,
    private val workingSet: WorkingSetConnectSource,
    private val log: (String) -> Unit,
) {
    /**
     * A usable key for one server that needs no fetch and fires no request; null when neither the
     * working set nor the key cache has one. Only [legs] are looked at, by default all of the target's.
     */
    suspend fun ready(target: SweepTarget, legs: List<ConcreteProtocol> = target.legs): PreparedItem? {
        // Every leg is checked for a hot key before any cache lookup, so a hot key on a later leg
        // wins over a cached key on the first leg.
        legs.firstNotNullOfOrNull { hot(target, it) }?.let { return it }
        return legs.firstNotNullOfOrNull { cached(target, it) }
    }

    /**
     * The key for one server, triggering a fetch on the first leg with nothing valid cached;
     * [KeyAnswer.Unavailable] when no leg yields an answer.
     */
    suspend fun fetch(target: SweepTarget, isQuiet: () -> Boolean, legs: List<ConcreteProtocol> = target.legs): KeyAnswer {
        var fetched: KeyAnswer = KeyAnswer.Unavailable
        // The first leg giving a non-null answer decides the result. Null means try the next leg.
        // With no legs, or none answering, the result stays Unavailable.
        for (leg in legs) {
            val answer = fetchLeg(target, leg, isQuiet) ?: continue
            fetched = answer
            break
        }
        return fetched
    }

    /**
     * Fetches a fresh key for `prepared`'s leg to confirm a failure, rebuilt from that fresh
     * response. The working set is not consulted. The cached answer (if the origin was the cache)
     * is evicted first. The result is not marked for another confirmation refetch. Null when the
     * refetch didn't yield a probeable key (not stored, unmappable, or unsupported).
     */
    suspend fun refetchForConfirm(prepared: PreparedItem, isQuiet: () -> Boolean): PreparedItem? {
        val key = prepared.item.key
        if (prepared.origin == KeyOrigin.CACHE) {
            // The entry is evicted before the fetch, so the old answer stays gone even when the
            // refetch yields nothing.
            keyCache.invalidate(key.serverId, key.protocol, "refetched to confirm a failure")
        }
        val fetched = fetcher.fetch(key.serverId, key.protocol, isQuiet) as? ProbeKeyFetcher.Outcome.Stored
            ?: return null
        val params = fetched.key.data.toDialParams() ?: return null
        if (!RealDelayConfig.isSupported(params)) return null
        // Confirmation is marked off so a refetched key never triggers a second refetch.
        return prepare(prepared.target, key.protocol, params, KeyOrigin.CACHE, refetchToConfirm = false)
    }

    /**
     * Drops a key refused by the ping core: hot parameters are distrusted, a cached answer is
     * evicted and its leg backed off. Xdrive legs are left alone.
     */
    suspend fun reject(prepared: PreparedItem) {
        val key = prepared.item.key
        // Xdrive keys are neither distrusted nor evicted here.
        if (key.protocol == ConcreteProtocol.XRAY_XDRIVE) return
        when (prepared.origin) {
            KeyOrigin.HOT -> keyCache.distrust(setOf(key), "working-set parameters refused by the ping core")
            KeyOrigin.CACHE -> {
                keyCache.invalidate(key.serverId, key.protocol, "refused by the ping core")
                fetcher.backOffRejectedKey(key.serverId, key.protocol)
            }
        }
    }

    /**
     * The key the hot working set already holds for one leg: xdrive parameters for the server's
     * node, or a trusted hot-tier connection the ping core supports; null otherwise.
     */
    private fun hot(target: SweepTarget, leg: ConcreteProtocol): PreparedItem? {
        if (leg == ConcreteProtocol.XRAY_XDRIVE) {
            val nodeId = target.server.xdriveNodeId ?: return null
            val params = workingSet.xdriveParamsFor(nodeId) ?: return null
            // Xdrive parameters skip the tier, distrust and support checks, and are never marked
            // for refetch.
            return prepare(target, leg, DialParams.Xdrive(params), KeyOrigin.HOT, refetchToConfirm = false)
        }
        val node = workingSet.resolve(target.id, leg) ?: return null
        if (node.tier != NodeTier.HOT) return null
        if (isDistrusted(RealDelayKey(target.id, leg))) return null
        val params = node.toDialParams() ?: return null
        if (!RealDelayConfig.isSupported(params)) return null
        return prepare(target, leg, params, KeyOrigin.HOT, refetchToConfirm = true)
    }

    private suspend fun cached(target: SweepTarget, leg: ConcreteProtocol): PreparedItem? {
        val key = keyCache.valid(target.id, leg) ?: return null
        val params = key.data.toDialParams()
        if (params == null) {
            // An unmappable answer is evicted, but an unsupported one is kept in the cache.
            keyCache.invalidate(target.id, leg, "cached answer no longer maps to dial parameters")
            return null
        }
        if (!RealDelayConfig.isSupported(params)) return null
        // A cached answer at least 50 minutes old is refetched to confirm a failure.
        val old = keyCache.ageMs(key) >= 3_000_000L
        return prepare(target, leg, params, KeyOrigin.CACHE, refetchToConfirm = old)
    }

    private suspend fun fetchLeg(
        target: SweepTarget,
        leg: ConcreteProtocol,
        isQuiet: () -> Boolean,
    ): KeyAnswer? {
        // A valid cached key means no request for this leg. The key was either already offered by
        // ready() or rejected as unmappable or unsupported there.
        if (keyCache.valid(target.id, leg) != null) return null
        // A leg that the working set already shows the ping core cannot run is skipped without a
        // request.
        if (workingSetShowsUnsupported(target.id, leg)) return null
        // A leg whose hot parameters were distrusted gets its freshly fetched key marked for a
        // confirmation refetch; other fetched keys are not.
        val hot = isDistrusted(RealDelayKey(target.id, leg))
        return when (val outcome = fetcher.fetch(target.id, leg, isQuiet)) {
            is ProbeKeyFetcher.Outcome.Stored -> {
                val params = outcome.key.data.toDialParams()
                if (params == null) {
                    keyCache.invalidate(target.id, leg, "stored answer does not map to dial parameters")
                    // The backoff keeps the next round from refetching the same unusable answer
                    // right away.
                    fetcher.backOffRejectedKey(target.id, leg)
                    null
                } else if (!RealDelayConfig.isSupported(params)) {
                    null
                } else {
                    KeyAnswer.Ready(prepare(target, leg, params, KeyOrigin.CACHE, refetchToConfirm = hot))
                }
            }

            // Locked, Halted and NotNow are non-null, so they end fetch() without trying other
            // legs.
            ProbeKeyFetcher.Outcome.Locked -> KeyAnswer.Locked
            is ProbeKeyFetcher.Outcome.LegBackoff ->
                // Move on to the next leg only when the fetcher says so.
                if (outcome.tryOtherLeg) null else KeyAnswer.Unavailable

            // A disabled cluster leg falls through to the next leg.
            ProbeKeyFetcher.Outcome.ClusterLegDisabled -> null
            is ProbeKeyFetcher.Outcome.Halted -> {
                log("keys: fetching halted (${outcome.halt.reason})")
                KeyAnswer.Halted
            }

            ProbeKeyFetcher.Outcome.NotNow -> KeyAnswer.NotNow
        }
    }

    fun isDistrusted(leg: RealDelayKey): Boolean = leg in keyCache.distrustedLegs.value

    /**
     * Whether the hot working set holds parameters for this leg that the ping core cannot run.
     */
    private fun workingSetShowsUnsupported(serverId: String, leg: ConcreteProtocol): Boolean {
        val node = workingSet.resolve(serverId, leg) ?: return false
        val params = node.toDialParams() ?: return false
        return !RealDelayConfig.isSupported(params)
    }

    private fun prepare(
        target: SweepTarget,
        leg: ConcreteProtocol,
        params: DialParams,
        origin: KeyOrigin,
        refetchToConfirm: Boolean,
    ): PreparedItem = PreparedItem(
        target,
        RoundItem(RealDelayKey(target.id, leg), params),
        origin,
        refetchToConfirm,
    )
}
