/*
 * Builds the ordered list of server-and-protocol candidates a connection attempt dials, and
 * answers related questions about which protocols a server may use. plan drops inadmissible and
 * inactive servers and gives each remaining server a protocol ladder built from the preference,
 * saved last-good pins and offline node data. It then drops servers the real-delay verdicts
 * refuse, sorts the rest with a many-key comparator and may lift a seeded spread winner near the
 * head. The ranked servers are expanded into legs, capped, split into ordinary servers and a
 * whitelisted reserve, and the server being left goes last. The three stores are read on every
 * call, and one seed from AutoSpreadStore drives both the tie-break keys and the spread draw;
 * withMasqueLastResort then adds a masque leg to a finished plan.
 */
package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayVerdictSource
import com.brivofen.data.realdelay.RealDelayVerdicts
import com.brivofen.data.realdelay.toRealDelayLegs
import com.brivofen.data.settings.ProtocolPreference

/**
 * log takes a lazy message builder, so messages are only built when the sink calls them;
 * masqueLegAllowed gates every masque leg, and xhttpLegAllowed gates legs marked working-set-only.
 */
class ConnectionCandidatePlanner(
    private val lastGoodStore: LastGoodConnectionStore,
    private val failureCooldownStore: FailureCooldownStore,
    private val autoSpreadStore: AutoSpreadStore,
    private val log: ((() -> String) -> Unit) = {},
    private val realDelayVerdicts: RealDelayVerdictSource = RealDelayVerdictSource.NONE,
    private val xhttpLegAllowed: Boolean = true,
    val masqueLegAllowed: Boolean
) {

    suspend fun plan(
        servers: List<VpnServer>,
        preferred: VpnServer?,
        protocolPref: ProtocolPreference,
        countryKey: String,
        latency: Map<String, Int> = emptyMap(),
        avoidServerIds: List<String> = emptyList(),
        offlineNodes: Map<String, OfflineNode> = emptyMap(),
        paidPoolsAllowed: Boolean
    ): List<ConnectionCandidate> {
        // The same admission predicate filters both the pool and the preferred server, so a
        // preferred server that fails it is treated as if none were given.
        val inadmissible = admissionBar(paidPoolsAllowed, offlineNodes)
        val entitled = servers.filterNot(inadmissible)
        val allowedPreferred = preferred?.takeUnless(inadmissible)
        // An empty plan is returned only when neither an admissible server nor an admissible
        // preferred server exists; inactive servers still count here.
        if (entitled.isEmpty() && allowedPreferred == null) return emptyList()
        val isWhitelisted = whitelistTest(offlineNodes)
        // A null result leaves protocol choice automatic; a concrete value restricts saved pins
        // and ladders to what that protocol allows.
        val explicit = explicitOf(protocolPref)
        // Only the country match is trimmed; the cooldown and last-good stores and the tie-break
        // keys still receive the raw countryKey.
        val deviceCountry = countryKey.trim()
        val cooled = failureCooldownStore.activeCooldownIds(countryKey)
        val rotation = rotationRank(avoidServerIds, cooled)
        val dialable = entitled.filter { it.isActive }
        val dialableById = dialable.associateBy { it.id }
        // The server being left is the last id in avoidServerIds, kept only when it is dialable
        // and is not the preferred server, which always leads the plan.
        val leaving = avoidServerIds.lastOrNull()
            ?.let(dialableById::get)
            ?.takeIf { it.id != allowedPreferred?.id }
        // Pins on cooled servers, or on servers whose known node does not serve the pinned
        // protocol, are discarded before any ordering.
        val lastGood = lastGoodCandidates(countryKey, dialableById, explicit)
            .filterNot { it.server.id in cooled }
            .filterNot { holdsButCannotDial(offlineNodes, it.server.id, it.protocol) }
        // partition keeps store order inside each half, so in-country pins lead without losing
        // their saved sequence.
        val (lastGoodSame, lastGoodOther) = lastGood.partition { isIn(it.server, deviceCountry) }
        val orderedLastGood = lastGoodSame + lastGoodOther
        val savedProtocol = mutableMapOf<String, ConcreteProtocol>()
        // getOrPut keeps the first protocol seen per server, which is the in-country-first order
        // built above.
        orderedLastGood.forEach { savedProtocol.getOrPut(it.server.id) { it.protocol } }
        val pinOrder = mutableMapOf<String, Int>()
        // The index counts candidates, not servers, so a server with two saved legs takes the
        // index of its first one.
        orderedLastGood.forEachIndexed { index, candidate -> pinOrder.getOrPut(candidate.server.id) { index } }
        // With offline data present, only pins whose node is known may lead; whitelisted and
        // already-avoided pins never lead.
        val leadingLastGood = orderedLastGood
            .filter { offlineNodes.isEmpty() || it.server.id in offlineNodes }
            .filterNot { isWhitelisted(it.server) }
            .filterNot { it.server.id in avoidServerIds }
        // Only the preferred server is widened to legs its node does not declare; a preferred
        // server that is inactive still gets a ladder here.
        val protocolsById: Map<String, List<ConcreteProtocol>> =
            (dialable + listOfNotNull(allowedPreferred)).associate { server ->
                server.id to ladderFor(server, explicit, savedProtocol[server.id], offlineNodes,
                    widenToApi = server.id == allowedPreferred?.id)
            }
        // One snapshot is taken so that availability and ranking judge the same verdicts.
        val verdicts = realDelayVerdicts.snapshot()
        val available = availableAutomaticServers(
            verdicts, dialable, leadingLastGood, leaving, protocolsById
        )

        val realDelayRank = realDelayRanker(verdicts, available.servers, protocolsById, offlineNodes, isWhitelisted)
        val rank = tailRank(offlineNodes, protocolsById, pinOrder)
        // One seed serves both the tie-break keys and the spread draw.
        val seed = autoSpreadStore.seed()
        // Keys are computed once per server so the comparator does not rehash the seed on every
        // comparison.
        val tieKeys = HashMap<String, Long>(available.servers.size)
        available.servers.forEach { tieKeys[it.id] = ConnectSpread.tieBreakKey(seed, countryKey, it.id) }
        // The leaving server is kept out of the sorted body because withLeavingFallback appends it
        // at the very end.
        val ordered = available.servers
            .filterNot { it.id == available.leaving?.id }
            .sortedWith(
                remainingOrder(
                    deviceCountry, latency, cooled, rotation, rank, offlineNodes, tieKeys, isWhitelisted, realDelayRank
                )
            )
        // The spread only applies when the user has not picked a server.
        val spreadWinner =
            if (allowedPreferred == null) spreadHead(ordered, bandGate(deviceCountry, cooled, rotation, rank, isWhitelisted, realDelayRank), latency, seed, countryKey)
            else null
        // A pin may give way to the spread winner when it is clearly slower.
        val preferredId = allowedPreferred?.id
        // Because the spread only runs without a preferred server, a preferred server is never
        // displaced by a spread winner.
        val ranked = rankServers(allowedPreferred, available.pins, spreadWinner, ordered) { pin, winner ->
            pinMayBeOutrun(pin, winner, latency, offlineNodes)
        }
        val planned = withWhitelistReserve(ranked, isWhitelisted, preferredId, protocolsById)
        // The leaving server's proven leg is its saved last-good protocol, if any.
        val protocol = available.leaving?.let { savedProtocol[it.id] }
        return withLeavingFallback(planned, available.leaving, protocol, protocolsById, isWhitelisted, latency)
    }

    // Drops servers without legs or whose legs the real-delay verdicts mark unavailable, from the pool, the pins and the leaving server alike.
    private fun availableAutomaticServers(
        verdicts: RealDelayVerdicts,
        servers: List<VpnServer>,
        pins: List<ConnectionCandidate>,
        leaving: VpnServer?,
        protocolsById: Map<String, List<ConcreteProtocol>>
    ): AvailableServers {
        // getValue cannot miss here, since every server passed in is dialable and dialable servers
        // are all keys of protocolsById; a server with no legs is refused as well.
        fun refused(server: VpnServer) =
            protocolsById.getValue(server.id).let { legs -> legs.isEmpty() || verdicts.isUnavailable(server.id, legs) }
        // Unavailable ids come from the pool alone; pins and the leaving server are drawn from the
        // same dialable set, so one id set covers all three.
        val unavailableIds = servers.filter(::refused).mapTo(HashSet()) { it.id }
        return AvailableServers(
            servers = servers.filterNot { it.id in unavailableIds },
            pins = pins.filterNot { it.server.id in unavailableIds },
            leaving = leaving?.takeUnless { it.id in unavailableIds }
        )
    }

    // Legs per server for real-delay probing; masque legs are left out.
    suspend fun leadingProtocols(
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>
    ): Map<String, List<ConcreteProtocol>> {
        val explicit = explicitOf(protocolPref)
        // Saved protocols here skip the cooldown filter that plan applies, so a cooled server's
        // pin still shapes its ladder.
        val saved = savedProtocols(servers, explicit, countryKey, offlineNodes)
        return servers.associate { server ->
            val legs = ladderFor(server, explicit, saved[server.id], offlineNodes)
                .filterNot(ConcreteProtocol::isMasque)
            // Ladders are not widened here, so a node's declared legs alone are probed when it
            // declares any.
            server.id to legs.toRealDelayLegs()
        }
    }

    suspend fun dialProtocols(
        server: VpnServer,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>
    ): List<ConcreteProtocol> {
        val explicit = explicitOf(protocolPref)
        val saved = savedProtocols(listOf(server), explicit, countryKey, offlineNodes)[server.id]
        // Widening puts the node's declared legs first and then every other reachable leg, so an
        // explicit dial can still reach a leg the node did not list.
        return ladderFor(server, explicit, saved, offlineNodes, widenToApi = true)
    }

    fun masqueOnly(protocolPref: ProtocolPreference): Boolean =
        protocolPref.effective(masqueLegAllowed = masqueLegAllowed) == ProtocolPreference.MASQUE

    // Yields NoMasqueServers only for a masque-only preference; any other preference has no
    // dedicated error and gives null.
    fun emptyPlanError(protocolPref: ProtocolPreference): AppError.Vpn? =
        AppError.Vpn.NoMasqueServers.takeIf { masqueOnly(protocolPref) }

    suspend fun offersLegUnder(
        server: VpnServer,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>
    ): Boolean {
        // Synthetic rows are always said to offer a leg, without building a ladder.
        if (server.isSyntheticRow) return true
        return dialProtocols(server, protocolPref, countryKey, offlineNodes).isNotEmpty()
    }

    // Adds one masque candidate, placed ahead of any trailing run of the leaving server.
    suspend fun withMasqueLastResort(
        planned: List<ConnectionCandidate>,
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
        countryKey: String,
        avoidServerIds: List<String>,
        offlineNodes: Map<String, OfflineNode>,
        paidPoolsAllowed: Boolean,
        latency: Map<String, Int>
    ): List<ConnectionCandidate> {
        val server = masqueLastResortServer(
            planned, servers, protocolPref, countryKey, avoidServerIds, offlineNodes, paidPoolsAllowed, latency
        ) ?: return planned
        val masque = ConnectionCandidate(server, ConcreteProtocol.XRAY_MASQUE)
        val leavingId = avoidServerIds.lastOrNull()
        // Counts the trailing candidates on the leaving server; with no avoided id the run is 0.
        val leavingRun = leavingId?.let { planned.takeLastWhile { c -> c.server.id == it }.size } ?: 0
        // Example: planned [A, B, L, L] with leaving L gives a run of 2 and [A, B, masque, L, L];
        // when the whole plan is on L, or the run is 0, the masque candidate goes last.
        return if (leavingRun in 1 until planned.size) {
            planned.dropLast(leavingRun) + masque + planned.takeLast(leavingRun)
        } else {
            planned + masque
        }
    }

    private suspend fun masqueLastResortServer(
        planned: List<ConnectionCandidate>,
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
        countryKey: String,
        avoidServerIds: List<String>,
        offlineNodes: Map<String, OfflineNode>,
        paidPoolsAllowed: Boolean,
        latency: Map<String, Int>
    ): VpnServer? {
        // Any explicit protocol, including masque itself, disables the last-resort masque leg.
        if (!masqueLegAllowed || explicitOf(protocolPref) != null) return null
        val leavingId = avoidServerIds.lastOrNull()
        // Servers already dialled on masque are excluded, so the added candidate never duplicates
        // a masque leg.
        val plannedOnMasque = planned.filter { it.protocol.isMasque }.mapTo(HashSet()) { it.server.id }
        fun eligible(server: VpnServer) =
            servesMasque(server, offlineNodes) && server.isActive && server.id != leavingId &&
                server.id !in plannedOnMasque && !isInadmissible(server, paidPoolsAllowed, offlineNodes)
        // A server already in the plan wins first, in plan order, before the wider server list is
        // searched.
        planned.asSequence().map { it.server }.firstOrNull(::eligible)?.let { return it }
        return bestMasqueFallback(servers.filter(::eligible), countryKey, offlineNodes, latency)
    }

    // Prefers non-whitelisted, not cooled, in-country and low-latency servers, then the seeded tie-break.
    private suspend fun bestMasqueFallback(
        candidates: List<VpnServer>,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>,
        latency: Map<String, Int>
    ): VpnServer? {
        if (candidates.isEmpty()) return null
        val isWhitelisted = whitelistTest(offlineNodes)
        val cooled = failureCooldownStore.activeCooldownIds(countryKey)
        val deviceCountry = countryKey.trim()
        val seed = autoSpreadStore.seed()
        // Booleans sort false before true, so non-whitelisted, not cooled and in-country servers
        // come first, a missing latency sorts last, and the seeded key breaks the remaining ties.
        return candidates.minWithOrNull(
            compareBy(
                { isWhitelisted(it) },
                { it.id in cooled },
                { !isIn(it, deviceCountry) },
                { latency[it.id] ?: Int.MAX_VALUE },
                { ConnectSpread.tieBreakKey(seed, countryKey, it.id) }
            )
        )
    }

    // Reads the store on every call; nothing is cached between calls.
    suspend fun coolingServerIds(countryKey: String): Set<String> =
        failureCooldownStore.activeCooldownIds(countryKey)

    // The first dialable saved protocol of each server.
    private suspend fun savedProtocols(
        servers: List<VpnServer>,
        explicit: ConcreteProtocol?,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>
    ): Map<String, ConcreteProtocol> {
        val serversById = servers.associateBy { it.id }
        // distinctBy keeps the first surviving entry per server in store order, after dropping
        // pins the server's known node cannot dial.
        return lastGoodCandidates(countryKey, serversById, explicit)
            .filterNot { holdsButCannotDial(offlineNodes, it.server.id, it.protocol) }
            .distinctBy { it.server.id }
            .associate { it.server.id to it.protocol }
    }

    // A server counts as whitelisted by its own flag or by its offline node's whitelist flag.
    private fun whitelistTest(offlineNodes: Map<String, OfflineNode>): (VpnServer) -> Boolean =
        { server -> server.isWhitelist || offlineNodes[server.id]?.whitelist == true }

    private fun ladderFor(
        server: VpnServer,
        explicit: ConcreteProtocol?,
        saved: ConcreteProtocol?,
        offlineNodes: Map<String, OfflineNode>,
        widenToApi: Boolean = false
    ): List<ConcreteProtocol> =
        protocolsFor(explicit, saved, offlineNodes[server.id],
            whitelistTest(offlineNodes)(server), servesMasque(server, offlineNodes),
            widenToApi = widenToApi)

    // Masque needs the global allowance, a real (not synthetic) row, a node that is not known to
    // be cold, and a masque flag on either the server or its node.
    private fun servesMasque(server: VpnServer, offlineNodes: Map<String, OfflineNode>): Boolean {
        val node = offlineNodes[server.id]
        return masqueLegAllowed && !server.isSyntheticRow && node?.isCold != true &&
            (server.servesMasque || node?.masque == true)
    }

    private fun explicitOf(protocolPref: ProtocolPreference): ConcreteProtocol? =
        protocolPref.effective(masqueLegAllowed = masqueLegAllowed).toConcreteOrNull()

    private fun realDelayRanker(
        verdicts: RealDelayVerdicts,
        dialable: List<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        offlineNodes: Map<String, OfflineNode>,
        isWhitelisted: (VpnServer) -> Boolean
    ): (VpnServer) -> Int =
        verdicts.ranker(dialable, protocolsById) { server ->
            isWhitelisted(server) || offlineNodes[server.id]?.isCold == true
        }

    // Order: the preferred server, the pins (each possibly preceded by the spread winner), the spread winner, then the rest.
    private fun rankServers(
        preferred: VpnServer?,
        leadingPins: List<ConnectionCandidate>,
        spreadWinner: VpnServer?,
        ordered: List<VpnServer>,
        mayBeOutrun: (pin: VpnServer, winner: VpnServer) -> Boolean
    ): Collection<VpnServer> {
        // LinkedHashMap keeps insertion order and getOrPut ignores repeats, so each server appears
        // once at its earliest position.
        val ranked = LinkedHashMap<String, VpnServer>()
        if (preferred != null) ranked.getOrPut(preferred.id) { preferred }
        for (pin in leadingPins) {
            // Example: pins [P1, P2], winner W, and P1 is clearly slower than W: the order becomes
            // W, P1, P2, then the rest of ordered.
            if (spreadWinner != null && mayBeOutrun(pin.server, spreadWinner)) {
                ranked.getOrPut(spreadWinner.id) { spreadWinner }
            }
            ranked.getOrPut(pin.server.id) { pin.server }
        }
        spreadWinner?.let { ranked.getOrPut(it.id) { it } }
        ordered.forEach { ranked.getOrPut(it.id) { it } }
        return ranked.values
    }

    // Appends the leaving server's legs with the proven leg last; for an empty plan they come with the proven leg first.
    // A whitelisted leaving server moves the whitelist reserve to the front when no ordinary server measured under 2.5 s.
    private fun withLeavingFallback(
        planned: List<ConnectionCandidate>,
        leaving: VpnServer?,
        proven: ConcreteProtocol?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        isWhitelisted: (VpnServer) -> Boolean,
        latency: Map<String, Int>
    ): List<ConnectionCandidate> {
        if (leaving == null) return planned
        // legs is empty when the leaving server has no ladder, and then no candidates are
        // appended.
        val legs = protocolsById[leaving.id].orEmpty()
        // The proven leg counts only if it is still on the ladder.
        val provenLeg = listOfNotNull(proven?.takeIf { it in legs })
        // Example: legs [XRAY_XHTTP, XRAY, HYSTERIA2] with proven XRAY gives [XRAY_XHTTP,
        // HYSTERIA2, XRAY], so the leg that last worked is tried last.
        val provenLast = (legs - provenLeg.toSet() + provenLeg).map { ConnectionCandidate(leaving, it) }
        // The reserve is the trailing run of whitelisted candidates that withWhitelistReserve
        // appended.
        val reserve = planned.takeLastWhile { isWhitelisted(it.server) }.size
        // A server with no latency entry counts as not answering.
        val ordinaryAnswers = planned.dropLast(reserve).any { (latency[it.server.id] ?: Int.MAX_VALUE) < 2_500 }
        return when {
            // With nothing else to try, the leaving server is retried with its proven leg first.
            planned.isEmpty() -> (provenLeg + (legs - provenLeg.toSet())).map { ConnectionCandidate(leaving, it) }

            // Needs a reserve that is present but not the whole plan; the reserve then moves ahead
            // of the ordinary candidates, and the leaving legs still come last.
            isWhitelisted(leaving) && reserve in 1 until planned.size && !ordinaryAnswers ->
                planned.takeLast(reserve) + planned.dropLast(reserve) + provenLast

            else -> planned + provenLast
        }
    }

    private fun admissionBar(
        paidPoolsAllowed: Boolean, offlineNodes: Map<String, OfflineNode>
    ): (VpnServer) -> Boolean = { server -> isInadmissible(server, paidPoolsAllowed, offlineNodes) }

    // Whitelisted servers other than the preferred one form a reserve: only its first entry follows the ordinary
    // candidates, and the whole reserve is used when nothing ordinary is left.
    private fun withWhitelistReserve(
        ranked: Collection<VpnServer>,
        isWhitelisted: (VpnServer) -> Boolean,
        preferredId: String?,
        protocolsById: Map<String, List<ConcreteProtocol>>
    ): List<ConnectionCandidate> {
        // The preferred server never joins the reserve, even when it is whitelisted.
        val (reserve, ordinary) = ranked.partition { isWhitelisted(it) && it.id != preferredId }
        val ordinaryCandidates = expandAndCap(ordinary, protocolsById)
        return if (ordinaryCandidates.isEmpty()) {
            expandAndCap(reserve, protocolsById)
        } else {
            // Each part is capped on its own, so the single reserve server does not eat into the
            // ordinary budget.
            ordinaryCandidates + expandAndCap(reserve.take(1), protocolsById)
        }
    }

    // Picks a winner among the servers sharing the best gate, and logs why no spread happened otherwise.
    private fun spreadHead(
        ordered: List<VpnServer>,
        gate: (VpnServer) -> BandGate,
        latency: Map<String, Int>,
        seed: Long,
        countryKey: String
    ): VpnServer? {
        if (ordered.isEmpty()) {
            log { "country=$countryKey band=0(no-dialable) — nothing to spread" }
            return null
        }
        // The smallest gate marks the best band; only servers equal on every gate field are spread
        // peers.
        val bestGate = ordered.minOf(gate)
        val peers = ordered.filter { gate(it) == bestGate }
        if (peers.size < 2) {
            // The reason only feeds the log: rotation means the best band is already past a visit,
            // and real-delay means the ties were split by that rank alone.
            val reason = when {
                bestGate.rotation > 0 -> "rotation"
                splitOnlyByRealDelay(ordered, gate, bestGate) -> "real-delay"
                else -> "gate-collapse"
            }
            log { "country=$countryKey band=${peers.size}/${ordered.size}($reason) — no spread" }
            return null
        }
        // ConnectSpread.pick chooses among the peers using latency and the seed; its diagnostic is
        // logged and its winner returned.
        return ConnectSpread.pick(peers, latency, seed, countryKey)
            .also { choice -> log { "country=$countryKey ${choice.diagnostic()}" } }
            .winner
    }

    // True when at least two servers would tie on the best gate if the real-delay rank were ignored.
    private fun splitOnlyByRealDelay(
        ordered: List<VpnServer>,
        gate: (VpnServer) -> BandGate,
        bestGate: BandGate
    ): Boolean {
        // BandGate.copy resets only the real-delay field, so every other field must still match.
        val bestIgnoringRealDelay = bestGate.copy(realDelay = 0)
        return ordered.count { gate(it).copy(realDelay = 0) == bestIgnoringRealDelay } >= 2
    }

    // A pin yields only without offline data, and only when it is both 50 ms and twice as slow as the winner.
    private fun pinMayBeOutrun(
        pin: VpnServer,
        winner: VpnServer,
        latency: Map<String, Int>,
        offlineNodes: Map<String, OfflineNode>
    ): Boolean {
        // Any offline data disables the override, so pins keep their place whenever node data
        // exists.
        if (offlineNodes.isNotEmpty()) return false
        if (pin.id == winner.id) return false
        val pinEff = latency[pin.id] ?: return false
        // The winner's latency is raised to at least 1. Example: pin 200 ms, winner 80 ms gives
        // 200 ≥ 130 and 200 ≥ 160, so the pin yields; pin 120 ms fails 120 ≥ 130 and stays ahead.
        val winnerEff = latency[winner.id]?.coerceAtLeast(1) ?: return false
        return pinEff >= winnerEff + PIN_SWITCH_TOLERANCE_MS && pinEff >= winnerEff * PIN_OVERRIDE_RATIO
    }

    private suspend fun lastGoodCandidates(
        countryKey: String,
        serversById: Map<String, VpnServer>,
        explicit: ConcreteProtocol?
    ): List<ConnectionCandidate> =
        lastGoodStore.get(countryKey).mapNotNull { saved ->
            val server = serversById[saved.serverId] ?: return@mapNotNull null
            // Saved entries whose server is absent, whose protocol does not parse, or which the
            // explicit protocol disallows are skipped; store order is kept.
            val protocol = ConcreteProtocol.fromPinValue(saved.protocol) ?: return@mapNotNull null
            if (!protocol.allowedUnder(explicit)) return@mapNotNull null
            ConnectionCandidate(server, protocol)
        }

    // Caps the servers so that their legs stay near MAX_CANDIDATES, spreading them over address blocks first.
    private fun expandAndCap(
        ranked: Collection<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>
    ): List<ConnectionCandidate> {
        // Servers with no legs are dropped so they use no budget.
        val contributing = ranked.filter { protocolsById[it.id].orEmpty().isNotEmpty() }
        val legsPerServer = contributing.maxOfOrNull { protocolsById[it.id].orEmpty().size } ?: 1
        // Example: a widest ladder of 3 legs allows 4 servers and up to 12 candidates; one of 5
        // legs allows 2 servers and up to 10; the budget never falls below one server.
        val serverBudget = (MAX_CANDIDATES / legsPerServer).coerceAtLeast(1)
        return diversify(contributing, serverBudget).flatMap { server ->
            protocolsById[server.id].orEmpty().map { ConnectionCandidate(server, it) }
        }
    }

    private fun protocolsFor(
        explicit: ConcreteProtocol?,
        saved: ConcreteProtocol?,
        node: OfflineNode?,
        whitelisted: Boolean,
        masque: Boolean,
        widenToApi: Boolean = false
    ): List<ConcreteProtocol> {
        // An explicit masque choice yields only masque, and nothing when the server cannot serve
        // it.
        if (explicit == ConcreteProtocol.XRAY_MASQUE)
            return if (masque) listOf(ConcreteProtocol.XRAY_MASQUE) else emptyList()
        // A saved XRAY pin puts XRAY before XRAY_XHTTP; otherwise XRAY_XHTTP leads.
        val family =
            if (saved == ConcreteProtocol.XRAY) listOf(ConcreteProtocol.XRAY, ConcreteProtocol.XRAY_XHTTP)
            else listOf(ConcreteProtocol.XRAY_XHTTP, ConcreteProtocol.XRAY)
        // Whitelisted servers never get HYSTERIA2 and any other explicit protocol keeps the xray
        // family; with no explicit protocol or saved pin the ladder is [XRAY_XHTTP, XRAY,
        // HYSTERIA2].
        val base = when {
            whitelisted -> family
            explicit == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2)
            explicit != null -> family
            saved == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2) + family
            else -> family + ConcreteProtocol.HYSTERIA2
        }
        // Working-set-only legs are kept only when allowed and served by the node.
        val reachable = base.filter { !it.isWorkingSetOnly || (xhttpLegAllowed && serves(node, it)) }
        // Narrowing comes after the working-set filter, so widening can never bring back a dropped
        // leg.
        val legs = narrowToNode(reachable, node, widenToApi)
        // Masque joins an automatic ladder only as a saved pin, and then it leads.
        return if (masque && saved == ConcreteProtocol.XRAY_MASQUE) listOf(ConcreteProtocol.XRAY_MASQUE) + legs else legs
    }

    // Keeps the legs the node declares; widening appends the rest, otherwise all legs stay when none are declared.
    private fun narrowToNode(
        reachable: List<ConcreteProtocol>,
        node: OfflineNode?,
        widenToApi: Boolean
    ): List<ConcreteProtocol> {
        // With no node data the ladder is not narrowed.
        if (node == null) return reachable
        val declared = reachable.filter { serves(node, it) }
        // Example: reachable [XRAY_XHTTP, XRAY, HYSTERIA2] on a node serving only XRAY gives
        // [XRAY, XRAY_XHTTP, HYSTERIA2] when widening, else just [XRAY].
        return if (widenToApi) declared + reachable.filterNot(declared::contains)
        else declared.ifEmpty { reachable }
    }

    private fun tailRank(
        offlineNodes: Map<String, OfflineNode>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        pinOrder: Map<String, Int>
    ): (VpnServer) -> TailRank = { server ->
        val node = offlineNodes[server.id]
        // Without offline data every server shares tier 0.
        val tier = when {
            offlineNodes.isEmpty() -> 0
            // Once offline data exists, a server whose node is missing or serves none of its legs
            // lands in the last tier.
            !servesAny(node, protocolsById[server.id].orEmpty()) -> API_ONLY_TIER_RANK
            // Cold nodes sit in a middle tier: after servable nodes, before unservable ones.
            node?.isCold == true -> COLD_TIER_RANK
            else -> 0
        }
        TailRank(tier, pinOrder[server.id] ?: NOT_PINNED)
    }

    // Masque is served through the node's masque flag even when the protocol list omits it.
    private fun serves(node: OfflineNode?, protocol: ConcreteProtocol): Boolean =
        node != null && (protocol in node.protocols || (protocol.isMasque && node.masque))

    private fun servesAny(node: OfflineNode?, wanted: List<ConcreteProtocol>): Boolean =
        wanted.any { serves(node, it) }

    // True when the node is known and does not serve the protocol.
    private fun holdsButCannotDial(
        offlineNodes: Map<String, OfflineNode>,
        serverId: String,
        protocol: ConcreteProtocol
    ): Boolean {
        // Servers with no node entry are kept, since nothing is known against them.
        val node = offlineNodes[serverId] ?: return false
        return !serves(node, protocol)
    }

    // Unvisited servers rank 0, visited ones by their first visit, cooled ones after all visits.
    private fun rotationRank(
        avoidServerIds: List<String>,
        cooled: Set<String>
    ): (String) -> Int {
        // Without visits every id ranks 0, including cooled ones; cooling is then judged by later
        // comparator keys.
        if (avoidServerIds.isEmpty()) return { 0 }
        val visitRank = HashMap<String, Int>(avoidServerIds.size)
        // Example: avoid [A, B, A] with cooled {C} gives A→1, B→2 and C→4; a repeat visit keeps
        // its first rank, and cooling overrides a visit rank.
        avoidServerIds.forEachIndexed { index, id -> visitRank.getOrPut(id) { index + 1 } }
        val coolingRank = avoidServerIds.size + 1
        return { id -> if (id in cooled) coolingRank else visitRank[id] ?: 0 }
    }

    private fun bandGate(
        deviceCountry: String,
        cooled: Set<String>,
        rotation: (String) -> Int,
        tailRank: (VpnServer) -> TailRank,
        isWhitelisted: (VpnServer) -> Boolean,
        realDelayRank: (VpnServer) -> Int
    ): (VpnServer) -> BandGate = { server ->
        BandGate(
            whitelisted = if (isWhitelisted(server)) 1 else 0,
            tier = tailRank(server).tier,
            rotation = rotation(server.id),
            foreign = if (isIn(server, deviceCountry)) 0 else 1,
            cooled = if (cooled.contains(server.id)) 1 else 0,
            saturated = if (server.load >= 90) 1 else 0,
            realDelay = realDelayRank(server)
        )
    }

    // Booleans sort false first; the seeded tie key and then the id make the order total, so equal
    // servers still sort the same way under one seed.
    private fun remainingOrder(
        deviceCountry: String,
        latency: Map<String, Int>,
        cooled: Set<String>,
        rotation: (String) -> Int,
        tailRank: (VpnServer) -> TailRank,
        offlineNodes: Map<String, OfflineNode>,
        tieKeys: Map<String, Long>,
        isWhitelisted: (VpnServer) -> Boolean,
        realDelayRank: (VpnServer) -> Int
    ): Comparator<VpnServer> =
        compareBy<VpnServer>(
            { isWhitelisted(it) },
            { tailRank(it).tier },
            { rotation(it.id) },
            { tailRank(it).pin },
            // In-country servers first.
            { !isIn(it, deviceCountry) },
            { it.id in cooled },
            { it.load >= 90 },
            realDelayRank,
            { latency[it.id] ?: Int.MAX_VALUE },
            { it.id in offlineNodes },
            { tieKeys[it.id] },
            { it.id }
        )

    // Takes one server per address block first, then fills up to max in order; the input order is kept.
    private fun diversify(ordered: List<VpnServer>, max: Int): List<VpnServer> {
        // A list already within the budget is returned as is.
        if (ordered.size <= max) return ordered
        // groupBy keeps the order of first appearance, so the best-ranked server of each address
        // block is taken first, up to max.
        val taken = ordered.groupBy(::diversityKey).values.map(List<VpnServer>::first).take(max).toMutableSet()
        // Leftover budget is filled in rank order, whatever the block.
        for (server in ordered) {
            if (taken.size == max) break
            taken.add(server)
        }
        // Example: max 3 and [A 1.2.3.x, B 1.2.3.y, C 5.6.7.z, D 8.8.8.w] takes A, C and D and
        // skips B, while the output keeps rank order.
        return ordered.filter { it in taken }
    }

    private fun diversityKey(server: VpnServer): String {
        val ip = server.ipAddress?.trim().orEmpty()
        if (ip.isNotEmpty()) {
            val octets = ip.split('.')
            // A four-part dotted address is keyed by its first three parts; any other address is
            // keyed whole, so it groups only with identical ones.
            return if (octets.size == IPV4_OCTETS) "net:${octets.take(IPV4_PREFIX_OCTETS).joinToString(".")}" else "ip:$ip"
        }
        // Without an address, fall back to the country, then the id.
        return if (server.countryCode.isNotEmpty()) "cc:${server.countryCode}" else "id:${server.id}"
    }

    // An empty device country never matches; codes compare case-insensitively.
    internal fun isIn(server: VpnServer, deviceCountry: String): Boolean =
        deviceCountry.isNotEmpty() && server.countryCode.equals(deviceCountry, ignoreCase = true)

    companion object {
        // The per-part leg budget that expandAndCap divides by the widest ladder.
        private const val MAX_CANDIDATES = 12
        private const val COOLDOWN_OFFSET = 1
        private const val SATURATED_OFFSET = 1
        private const val COLD_TIER_RANK = 1
        private const val API_ONLY_TIER_RANK = 2
        // Unpinned servers take the largest rank, so every pinned server sorts ahead of them.
        private const val NOT_PINNED = Int.MAX_VALUE
        private const val UNRANKED = Int.MAX_VALUE

        private const val IPV4_OCTETS = 4
        private const val IPV4_PREFIX_OCTETS = 3

        // A pin must be at least this many milliseconds slower than the spread winner before it
        // may give way.
        private const val PIN_SWITCH_TOLERANCE_MS = 50

        // The pin must also be at least this many times slower than the spread winner.
        private const val PIN_OVERRIDE_RATIO = 2
    }
}
