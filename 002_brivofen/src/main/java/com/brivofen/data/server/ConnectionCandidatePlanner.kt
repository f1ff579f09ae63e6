package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayVerdictSource
import com.brivofen.data.realdelay.RealDelayVerdicts
import com.brivofen.data.realdelay.toRealDelayLegs
import com.brivofen.data.settings.ProtocolPreference

/**
 * Decides WHICH (server, protocol) legs get dialed for some Connect, and in
 * what order.
 *
 * A server whose persistent real-probe verdicts mark it unavailable for all of
 * its legs ([RealDelayVerdicts.isUnavailable]) is dropped from the automatic
 * pool, from the remembered pins and from the leaving fallback.
 *
 * Each candidate returned is a (server, protocol) PAIR, so the same server may
 * appear once per protocol leg. Ordinary servers are capped so the expanded
 * legs stay within [MAX_CANDIDATES].
 *
 * ### The whitelist-reserve bucket
 *
 * A "white" server (RU-whitelist route) is NOT banned, but it is meant as a
 * LAST RESORT, not an advertised first choice. So every non-white server fills
 * the leg budget first and one white server trails as a reserve at the very
 * end. When no ordinary server has a leg left, the white servers are dialled
 * on their own.
 */
internal class ConnectionCandidatePlanner(
    /** The persistent last-known-good marker ([LastGoodConnectionStore]). */
    private val lastGoodStore: LastGoodConnectionStore,
    /** The persistent failure cooldown ([FailureCooldownStore]). */
    private val failureCooldownStore: FailureCooldownStore,
    /** Source of the seed used by the spread picker ([AutoSpreadStore]). */
    private val autoSpreadStore: AutoSpreadStore,
    /** The log sink; messages are built lazily. */
    private val log: (() -> String) -> Unit = {},
    /** The persistent real-delay verdicts — see [RealDelayVerdictSource]. */
    private val realDelayVerdicts: RealDelayVerdictSource = RealDelayVerdictSource.NONE,
    /**
     * Whether a working-set-only Xray leg (xhttp) may be dialled at all. Even
     * when allowed, such a leg is only offered where the node serves it.
     */
    private val xhttpLegAllowed: Boolean = true,
) {
    /**
     * An ordered list of `(server, protocol)` pairs to attempt, in priority
     * order: the allowed [preferred] server first, then the remembered
     * last-good servers that are still available (the spread winner may be
     * placed ahead of a pin it clearly outruns), then the spread winner, then
     * the rest of the automatic pool best-first. White-route servers form a
     * reserve at the end, and the server being left (the last of
     * [avoidServerIds]) is appended as a final fallback.
     *
     * @param protocolPref the device default protocol preference.
     * @param countryKey the active country's key for the per-country stores.
     * @param latency server id → measured latency in ms. A candidate never
     *   measured sorts after measured ones.
     * @param paidPoolsAllowed entitlement only; it decides which servers are
     *   admissible at all.
     */
    @Suppress("LongMethod", "LongParameterList")
    suspend fun plan(
        servers: List<VpnServer>,
        preferred: VpnServer?,
        protocolPref: ProtocolPreference,
        countryKey: String,
        latency: Map<String, Int> = emptyMap(),
        avoidServerIds: List<String> = emptyList(),
        offlineNodes: Map<String, OfflineNode> = emptyMap(),
        paidPoolsAllowed: Boolean,
    ): List<ConnectionCandidate> {
        val inadmissible = admissionBar(paidPoolsAllowed, offlineNodes)
        // One pool for the whole planner: every later stage decides among
        // ENTITLED servers only.
        val entitled = servers.filterNot(inadmissible)
        // Preferred passes the same bar as the pool, and it need not be in servers.
        val allowedPreferred = preferred?.takeUnless(inadmissible)
        // The result is empty only when neither an entitled server nor an allowed preferred server
        // is left.
        if (entitled.isEmpty() && allowedPreferred == null) return emptyList()
        // One definition, used by every ranking stage below.
        val isWhitelisted = whitelistTest(offlineNodes)
        val explicit = protocolPref.toConcreteOrNull()
        // Trimming applies only to country matching. The stores are keyed by the raw countryKey.
        val deviceCountry = countryKey.trim()
        val cooled = failureCooldownStore.activeCooldownIds(countryKey)
        val rotation = rotationRank(avoidServerIds, cooled)
        val dialable = entitled.filter { it.isActive }
        // Pins and the leaving server are looked up here, so an inactive or inadmissible id never
        // becomes either.
        val dialableById = dialable.associateBy { it.id }
        // The one server the user is actively leaving, held out of the spread
        // decision and the ranked list; appended as a last resort instead.
        val lastStrike = avoidServerIds.lastOrNull()
            ?.let(dialableById::get)
            ?.takeIf { it.id != allowedPreferred?.id }
        val lastGoodRaw = lastGoodCandidates(countryKey, dialableById, explicit)
            // A failed dial is a cooldown fact, not a preference: anchoring on the
            // saved id would spend retries on the address that just failed.
            .filterNot { it.server.id in cooled }
            // A protocol the node reports it cannot serve is not an anchor.
            // Holding no report keeps the saved protocol dialable.
            .filterNot { offlineNodes.holdsButCannotDial(it.server.id, it.protocol) }
        // Markers inside the device's country lead the foreign ones.
        val (lastGoodSame, lastGoodOther) = lastGoodRaw.partition { it.server.isIn(deviceCountry) }
        // Each half keeps the store's order.
        val lastGood = lastGoodSame + lastGoodOther
        // The first saved protocol per server leads that server's legs.
        val savedProtocol = LinkedHashMap<String, ConcreteProtocol>()
        // getOrPut keeps the first protocol when a server has several markers.
        lastGood.forEach { savedProtocol.getOrPut(it.server.id) { it.protocol } }
        // Marker-strength rank per server (lower = stronger, first position wins).
        val pinOrder = LinkedHashMap<String, Int>()
        // The index is over the marker list, so a server with two markers keeps its first index.
        lastGood.forEachIndexed { index, candidate -> pinOrder.getOrPut(candidate.server.id) { index } }
        // Any server in avoidServerIds is excluded, not just the one being left. savedProtocol and
        // pinOrder above still use the full marker list.
        val leadingLastGood = lastGood
            // With node reports present, only reported nodes may pin.
            .filter { offlineNodes.isEmpty() || it.server.id in offlineNodes }
            .filterNot { isWhitelisted(it.server) }
            .filterNot { it.server.id in avoidServerIds }
        // The preferred server is added because it may be missing from, or inactive in, servers.
        // Without an entry here its legs would be empty, and expandAndCap would drop it.
        val protocolsById = (dialable + listOfNotNull(allowedPreferred)).associate {
            it.id to protocolsFor(explicit, savedProtocol[it.id], offlineNodes[it.id], isWhitelisted(it))
        }
        // One snapshot feeds both the availability split and the ranker, so both judge by the same
        // verdicts.
        val verdicts = realDelayVerdicts.snapshot()
        val availableAutomatic = availableAutomaticServers(verdicts, dialable, leadingLastGood, lastStrike, protocolsById)
        val realDelayRank = realDelayRanker(verdicts, availableAutomatic.servers, protocolsById, offlineNodes, isWhitelisted)
        val rank = tailRank(offlineNodes, protocolsById, pinOrder)
        val seed = autoSpreadStore.seed()
        // Stable per-seed tie breaker, consulted only after every other layer.
        val tieKeys = availableAutomatic.servers.associate { it.id to ConnectSpread.tieBreakKey(seed, countryKey, it.id) }
        val ordered = availableAutomatic.servers
            .filterNot { it.id == availableAutomatic.leaving?.id }
            .sortedWith(remainingOrder(
                deviceCountry, latency, cooled, rotation, rank, offlineNodes, tieKeys, isWhitelisted, realDelayRank,
            ))
        // No spread runs whenever an allowed preferred server exists.
        val spreadWinner = if (allowedPreferred == null) {
            spreadHead(ordered, bandGate(deviceCountry, cooled, rotation, rank, isWhitelisted, realDelayRank), latency, seed, countryKey)
        } else null
        // A pin keeps its slot ahead of the spread winner unless it measurably
        // lost to it (see [pinMayBeOutrun]). Preferred always leads.
        val ranked = rankServers(allowedPreferred, availableAutomatic.pins, spreadWinner, ordered) { pin, winner ->
            pinMayBeOutrun(pin, winner, latency, offlineNodes)
        }
        val planned = withWhitelistReserve(ranked, isWhitelisted, allowedPreferred?.id, protocolsById)
        // The server being left is a LAST destination, never an exclusion.
        val strikeProtocols = availableAutomatic.leaving?.let { savedProtocol[it.id] }
        return withLeavingFallback(planned, availableAutomatic.leaving, strikeProtocols, protocolsById, isWhitelisted, latency)
    }

    /** Splits the automatic pool, pins and leaving server by the unavailable verdicts. */
    private fun availableAutomaticServers(
        verdicts: RealDelayVerdicts,
        servers: List<VpnServer>,
        pins: List<ConnectionCandidate>,
        leaving: VpnServer?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
    ): AvailableServers {
        // Only dialable servers are judged. Pins and the leaving server come from the same
        // dialable map, so one id set covers all three. getValue holds because protocolsById has
        // every dialable id.
        val unavailableIds = servers
            .filter { verdicts.isUnavailable(it.id, protocolsById.getValue(it.id)) }
            .mapTo(HashSet()) { it.id }
        return AvailableServers(
            servers.filterNot { it.id in unavailableIds },
            pins.filterNot { it.server.id in unavailableIds },
            leaving?.takeUnless { it.id in unavailableIds },
        )
    }

    /**
     * The leg order per server, as Real-Delay legs, using the same protocol
     * policy as [plan].
     */
    suspend fun leadingProtocols(
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>,
    ): Map<String, List<ConcreteProtocol>> {
        val explicit = protocolPref.toConcreteOrNull()
        val isWhitelisted = whitelistTest(offlineNodes)
        val saved = savedProtocols(servers, explicit, countryKey, offlineNodes)
        return servers.associate { server -> server.id to protocolsFor(explicit, saved[server.id], offlineNodes[server.id], isWhitelisted(server)).toRealDelayLegs() }
    }

    /**
     * Ordered runtime protocol table for one selected server. It mirrors [plan]'s
     * protocol order, so the Protocol dots explain the actual connect path.
     */
    suspend fun dialProtocols(
        server: VpnServer,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>,
    ): List<ConcreteProtocol> {
        val explicit = protocolPref.toConcreteOrNull()
        val saved = savedProtocols(listOf(server), explicit, countryKey, offlineNodes)[server.id]
        return protocolsFor(explicit, saved, offlineNodes[server.id], whitelistTest(offlineNodes)(server))
    }

    /** Ids of the servers currently in failure cooldown for [countryKey]. */
    suspend fun coolingServerIds(countryKey: String): Set<String> =
        failureCooldownStore.activeCooldownIds(countryKey)

    /** The remembered protocol per server (first marker wins), skipping legs the node cannot serve. */
    private suspend fun savedProtocols(
        servers: List<VpnServer>,
        explicit: ConcreteProtocol?,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>,
    ): Map<String, ConcreteProtocol> {
        val byId = servers.associateBy { it.id }
        return lastGoodCandidates(countryKey, byId, explicit)
            .filterNot { offlineNodes.holdsButCannotDial(it.server.id, it.protocol) }
            .distinctBy { it.server.id }.associate { it.server.id to it.protocol }
    }

    /** A server is white-route when its listing says so or its node report does. */
    private fun whitelistTest(offlineNodes: Map<String, OfflineNode>): (VpnServer) -> Boolean = { server ->
        server.isWhitelist || offlineNodes[server.id]?.whitelist == true
    }

    private fun realDelayRanker(
        verdicts: RealDelayVerdicts,
        dialable: List<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        offlineNodes: Map<String, OfflineNode>,
        isWhitelisted: (VpnServer) -> Boolean,
    ): (VpnServer) -> Int = verdicts.ranker(dialable, protocolsById) { server ->
        isWhitelisted(server) || offlineNodes[server.id]?.isCold == true
    }

    /** Server order: preferred, pins (with the spread winner ahead of a pin it outruns), spread winner, the rest. */
    private fun rankServers(
        preferred: VpnServer?,
        leadingPins: List<ConnectionCandidate>,
        spreadWinner: VpnServer?,
        ordered: List<VpnServer>,
        mayBeOutrun: (VpnServer, VpnServer) -> Boolean,
    ): Collection<VpnServer> {
        // Keying by id means each server keeps its first slot. Example: preferred A, pins [B, C]
        // and a winner D that outruns only C give A, B, D, C, then the rest of ordered.
        val ranked = LinkedHashMap<String, VpnServer>()
        preferred?.let { ranked.getOrPut(it.id) { it } }
        leadingPins.forEach { pin ->
            if (spreadWinner != null && mayBeOutrun(pin.server, spreadWinner)) {
                ranked.getOrPut(spreadWinner.id) { spreadWinner }
            }
            ranked.getOrPut(pin.server.id) { pin.server }
        }
        spreadWinner?.let { ranked.getOrPut(it.id) { it } }
        ordered.forEach { ranked.getOrPut(it.id) { it } }
        return ranked.values
    }

    /**
     * Appends the server being left as the final fallback, its proven protocol
     * last. With nothing else planned it is dialled alone, proven protocol
     * first. A white server being left jumps ahead of the ordinary legs only
     * when no ordinary leg answered within 2500 ms.
     */
    private fun withLeavingFallback(
        planned: List<ConnectionCandidate>,
        leaving: VpnServer?,
        proven: ConcreteProtocol?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        isWhitelisted: (VpnServer) -> Boolean,
        latency: Map<String, Int>,
    ): List<ConnectionCandidate> {
        if (leaving == null) return planned
        val server = leaving
        val legs = protocolsById[server.id].orEmpty()
        // A proven protocol that is not among the current legs is ignored.
        val provenLeg = listOfNotNull(proven?.takeIf { it in legs })
        // Example: legs [XRAY_XHTTP, XRAY, HYSTERIA2] with proven XRAY become XRAY_XHTTP,
        // HYSTERIA2, XRAY.
        val provenLast = (legs - provenLeg.toSet() + provenLeg).map { ConnectionCandidate(server, it) }
        // This counts trailing white legs, not servers.
        val reserve = planned.takeLastWhile { isWhitelisted(it.server) }.size
        // An unmeasured server counts as UNRANKED, so it never counts as answering. Only the legs
        // ahead of the trailing white ones are checked.
        val ordinaryAnswers = planned.dropLast(reserve).any { (latency[it.server.id] ?: UNRANKED) < 2500 }
        return when {
            // Dialled alone, the same legs become XRAY, XRAY_XHTTP, HYSTERIA2.
            planned.isEmpty() -> (provenLeg + (legs - provenLeg.toSet())).map { ConnectionCandidate(server, it) }
            // The reserve must hold at least one leg and fewer than all legs, so there is an
            // ordinary part to move behind it. The white reserve legs then lead, and the leaving
            // server's legs still come last. When every planned leg is white, the order is kept.
            isWhitelisted(server) && reserve in 1 until planned.size && !ordinaryAnswers ->
                planned.takeLast(reserve) + planned.dropLast(reserve) + provenLast
            else -> planned + provenLast
        }
    }

    private fun admissionBar(
        paidPoolsAllowed: Boolean,
        offlineNodes: Map<String, OfflineNode>,
    ): (VpnServer) -> Boolean = { server -> server.isInadmissible(paidPoolsAllowed, offlineNodes) }

    /** Ordinary servers fill the leg budget; at most one white server trails them. */
    private fun withWhitelistReserve(
        ranked: Collection<VpnServer>,
        isWhitelisted: (VpnServer) -> Boolean,
        preferredId: String?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
    ): List<ConnectionCandidate> {
        // A white preferred server stays with the ordinary ones, so an explicit choice is never
        // moved into the reserve.
        val (reserve, ordinary) = ranked.partition { isWhitelisted(it) && it.id != preferredId }
        val ordinaryCandidates = expandAndCap(ordinary, protocolsById)
        if (ordinaryCandidates.isEmpty()) return expandAndCap(reserve, protocolsById)
        // The reserve is capped separately, so the result may hold a full ordinary budget plus the
        // reserve server's legs.
        return ordinaryCandidates + expandAndCap(reserve.take(1), protocolsById)
    }

    /** Picks the spread winner among the servers sharing the best band gate, or null when fewer than two share it. */
    private fun spreadHead(
        ordered: List<VpnServer>,
        gate: (VpnServer) -> BandGate,
        latency: Map<String, Int>,
        seed: Long,
        countryKey: String,
    ): VpnServer? {
        // An empty pool logs and yields no winner.
        val bestGate = ordered.minOfOrNull(gate) ?: run {
            log { "country=$countryKey band=0(no-dialable) — nothing to spread" }
            return null
        }
        val peers = ordered.filter { gate(it) == bestGate }
        // With fewer than two peers there is nothing to spread. The reason only feeds the log.
        if (peers.size < 2) {
            val reason = when {
                bestGate.rotation > 0 -> "rotation"
                splitOnlyByRealDelay(ordered, gate, bestGate) -> "real-delay"
                else -> "gate-collapse"
            }
            log { "country=$countryKey band=${peers.size}/${ordered.size}($reason) — no spread" }
            return null
        }
        val choice = ConnectSpread.pick(peers, latency, seed, countryKey)
        log { "country=$countryKey ${choice.diagnostic()}" }
        return choice.winner
    }

    /** True when at least two servers would share the best band if real delay were ignored. */
    private fun splitOnlyByRealDelay(
        ordered: List<VpnServer>,
        gate: (VpnServer) -> BandGate,
        bestGate: BandGate,
    ): Boolean {
        // Gates are compared with the real-delay field zeroed. If two servers then tie, real delay
        // alone split them.
        val bestIgnoringRealDelay = bestGate.copy(realDelay = 0)
        return ordered.count { gate(it).copy(realDelay = 0) == bestIgnoringRealDelay } >= 2
    }

    /**
     * Whether the spread winner should lead a pin: only without node reports,
     * with both latencies measured, and with the pin at least
     * [PIN_SWITCH_TOLERANCE_MS] slower and [PIN_OVERRIDE_RATIO] times the winner.
     */
    private fun pinMayBeOutrun(
        pin: VpnServer,
        winner: VpnServer,
        latency: Map<String, Int>,
        offlineNodes: Map<String, OfflineNode>,
    ): Boolean {
        // Node reports disable outrunning entirely. A winner equal to the pin cannot outrun
        // itself.
        if (offlineNodes.isNotEmpty() || pin.id == winner.id) return false
        // If either latency is unmeasured, the pin keeps its slot.
        val pinRtt = latency[pin.id] ?: return false
        // The winner's time is floored at 1 ms. For example, a winner at 40 ms needs the pin at 90
        // ms or more, where the tolerance decides. A winner at 100 ms needs the pin at 200 ms,
        // where the ratio decides.
        val winnerRtt = (latency[winner.id] ?: return false).coerceAtLeast(1)
        return pinRtt >= winnerRtt + PIN_SWITCH_TOLERANCE_MS
            && pinRtt >= winnerRtt * PIN_OVERRIDE_RATIO
    }

    /**
     * The remembered servers for [countryKey] that are still in [serversById],
     * each with its saved protocol, as long as that protocol parses and is
     * allowed under the explicit preference.
     */
    private suspend fun lastGoodCandidates(
        countryKey: String,
        serversById: Map<String, VpnServer>,
        explicit: ConcreteProtocol?,
    ): List<ConnectionCandidate> = lastGoodStore.get(countryKey).mapNotNull { memoryIn ->
            val server = serversById[memoryIn.serverId] ?: return@mapNotNull null
            // An unparseable saved protocol drops the marker instead of falling back to a default.
            val protocol = ConcreteProtocol.fromPinValue(memoryIn.protocol) ?: return@mapNotNull null
            if (!allowedUnder(protocol, explicit)) null
            else ConnectionCandidate(server, protocol)
        }

    private fun expandAndCap(
        ranked: Collection<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
    ): List<ConnectionCandidate> {
        val legServers = ranked.filter { !protocolsById[it.id].isNullOrEmpty() }
        // Servers without legs were dropped above, so the 1 only applies to an empty list.
        val widest = legServers.maxOfOrNull { protocolsById[it.id].orEmpty().size } ?: 1
        // Servers admitted so that their legs fit the candidate budget, at least one.
        val keep = (MAX_CANDIDATES / widest).coerceAtLeast(1)
        return diversify(legServers, keep).flatMap { server ->
            protocolsById[server.id].orEmpty().map { protocol -> ConnectionCandidate(server, protocol) }
        }
    }

    /**
     * The leg order for one server: both xray verbs (the saved one first), and
     * hysteria2 placed by the explicit preference or the saved protocol. White
     * servers get the xray verbs only. A working-set-only leg needs
     * [xhttpLegAllowed] and a node that serves it; a reporting node narrows the
     * list to what it serves unless that would leave nothing.
     */
    private fun protocolsFor(
        explicit: ConcreteProtocol?, saved: ConcreteProtocol?, node: OfflineNode?, whitelisted: Boolean,
    ): List<ConcreteProtocol> {
        // Only a saved XRAY puts XRAY first. No saved protocol, a saved XRAY_XHTTP and a saved
        // HYSTERIA2 all lead with XRAY_XHTTP.
        val xrayVerbs = if (saved == ConcreteProtocol.XRAY) {
            listOf(ConcreteProtocol.XRAY, ConcreteProtocol.XRAY_XHTTP)
        } else {
            listOf(ConcreteProtocol.XRAY_XHTTP, ConcreteProtocol.XRAY)
        }
        // Order matters: the white test comes first, so a white server never gets hysteria2, even
        // under an explicit hysteria2 preference.
        val repositoryOrdered = when {
            whitelisted -> xrayVerbs
            explicit == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2)
            // Any other explicit choice drops hysteria2. The xray order still follows the saved
            // protocol, not the explicit one.
            explicit != null -> xrayVerbs
            saved == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2) + xrayVerbs
            else -> xrayVerbs + ConcreteProtocol.HYSTERIA2
        }
        // A working-set-only leg survives only when allowed and listed by the node report. With no
        // report, node is null and the leg is always dropped.
        val repositoryLegs = repositoryOrdered.filter {
            !(it.isWorkingSetOnly && (!xhttpLegAllowed || !node.serves(it)))
        }
        return if (node == null) {
            repositoryLegs
        } else {
            // When narrowing would leave nothing, the unnarrowed list is kept. For example,
            // explicit hysteria2 on a node reporting only xray legs still yields [HYSTERIA2].
            repositoryLegs.filter { node.serves(it) }.ifEmpty { repositoryLegs }
        }
    }

    /**
     * Tail tier per server: without node reports everything is tier 0; with
     * them a node serving none of its legs ranks [API_ONLY_TIER_RANK] and a
     * cold node [COLD_TIER_RANK]. The pin order travels along.
     */
    private fun tailRank(
        offlineNodes: Map<String, OfflineNode>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        pinOrder: Map<String, Int>,
    ): (VpnServer) -> TailRank = { server ->
        val node = offlineNodes[server.id]
        val tier = when {
            // With no node report at all, every server shares tier 0, and tier plays no part in
            // the order.
            offlineNodes.isEmpty() -> 0
            // Once any report exists, an unreported server has a null node that serves nothing, so
            // it lands in API_ONLY_TIER_RANK, behind cold nodes.
            !node.servesAny(protocolsById[server.id].orEmpty()) -> API_ONLY_TIER_RANK
            node?.isCold == true -> COLD_TIER_RANK
            else -> 0
        }
        TailRank(tier, pinOrder[server.id] ?: NOT_PINNED)
    }

    // A null node serves nothing, so servesAny is false for an unreported server.
    private fun OfflineNode?.serves(protocol: ConcreteProtocol): Boolean =
        this != null && protocols.contains(protocol)

    private fun OfflineNode?.servesAny(wanted: List<ConcreteProtocol>): Boolean =
        wanted.any { serves(it) }

    /** True when the node reported for [serverId] does not serve [protocol]; no report means false. */
    private fun Map<String, OfflineNode>.holdsButCannotDial(serverId: String, protocol: ConcreteProtocol): Boolean {
        val node = this[serverId] ?: return false
        return !node.serves(protocol)
    }

    /**
     * Rank by the first visit in [avoidServerIds] (1-based), cooled servers
     * after every visited one, unvisited servers at 0.
     */
    private fun rotationRank(avoidServerIds: List<String>, cooled: Set<String>): (String) -> Int {
        // With no visits, cooled servers are not ranked late here either.
        if (avoidServerIds.isEmpty()) return { 0 }
        val visitRank = HashMap<String, Int>(avoidServerIds.size)
        // Duplicates keep their first visit: [a, b, a] gives a=1, b=2.
        avoidServerIds.forEachIndexed { index, id -> visitRank.getOrPut(id) { index + 1 } }
        // Cooled ids rank one past the last visit, so 3 visits put them at 4. This overrides any
        // visit rank they have.
        val coolingRank = avoidServerIds.size + 1
        return { id -> if (id in cooled) coolingRank else visitRank[id] ?: 0 }
    }

    // This mirrors remainingOrder without pin order, latency, coldness and tie key. Servers that
    // differ only in those share a band, and the spread picks among them. A load of 90 or more
    // counts as saturated here and in remainingOrder.
    private fun bandGate(
        deviceCountry: String,
        cooled: Set<String>,
        rotation: (String) -> Int,
        tailRank: (VpnServer) -> TailRank,
        isWhitelisted: (VpnServer) -> Boolean,
        realDelayRank: (VpnServer) -> Int,
    ): (VpnServer) -> BandGate = { server ->
        val rank = rotation(server.id)
        val whitelist = if (isWhitelisted(server)) 1 else 0
        val tail = tailRank(server).tier
        val foreignCountry = if (server.isIn(deviceCountry)) 0 else 1
        val failureCooldown = if (server.id in cooled) COOLDOWN_OFFSET else 0
        val heavyLoad = if (server.load >= 90) SATURATED_OFFSET else 0
        val realDelay = realDelayRank(server)
        BandGate(whitelist, tail, rank, foreignCountry, failureCooldown, heavyLoad, realDelay)
    }

    /**
     * The order of the automatic pool: non-white first, then tail tier,
     * rotation, pin order, device country, cooldown, load, real delay,
     * latency, node coldness, the spread tie key and finally the id.
     */
    @Suppress("LongParameterList")
    private fun remainingOrder(
        deviceCountry: String,
        latency: Map<String, Int>,
        cooled: Set<String>,
        rotation: (String) -> Int,
        tailRank: (VpnServer) -> TailRank,
        offlineNodes: Map<String, OfflineNode>,
        tieKeys: Map<String, Long>,
        isWhitelisted: (VpnServer) -> Boolean,
        realDelayRank: (VpnServer) -> Int,
    ): Comparator<VpnServer> = compareBy<VpnServer> { isWhitelisted(it) }
        .thenBy { tailRank(it).tier }
        .thenBy { rotation(it.id) }
        .thenBy { tailRank(it).pinOrder }
        .thenByDescending { it.isIn(deviceCountry) }
        .thenBy { it.id in cooled }
        .thenBy { it.load >= 90 }
        .thenBy { realDelayRank(it) }
        .thenBy { latency[it.id] ?: UNRANKED }
        .thenBy { offlineNodes[it.id]?.isCold == true }
        .thenBy { tieKeys.getValue(it.id) }
        .thenBy { it.id }

    /**
     * Keeps at most [maxNetworks] servers in their original order, taking one
     * server per [diversityKey] before any key gets a second one.
     */
    private fun diversify(ordered: List<VpnServer>, maxNetworks: Int): List<VpnServer> {
        if (ordered.size <= maxNetworks) return ordered
        // First pass: the best server of each network.
        val topPerNetwork = LinkedHashMap<String, VpnServer>()
        for (server in ordered) topPerNetwork.getOrPut(diversityKey(server)) { server }
        val chosen = topPerNetwork.values.take(maxNetworks).toMutableSet()
        // Second pass pads the budget with the next-best list entries regardless
        // of network, so an area where every address shares one network still
        // gets real alternatives.
        for (server in ordered) {
            if (chosen.size == maxNetworks) break
            chosen += server
        }
        // Filtering the input keeps the ranking order, not the pick order. Example: A, B and C
        // share one network and D has another, with a max of 3. A and D are picked first, B pads,
        // and the result is A, B, D.
        return ordered.filter(chosen::contains)
    }

    /**
     * The grouping key for [diversify] — the /24 network when the address is
     * IPv4, else the address, else the country, else the listing id.
     */
    private fun diversityKey(server: VpnServer): String {
        val address = server.ipAddress?.trim().orEmpty()
        if (address.isNotEmpty()) {
            val octets = address.split('.')

            // Only the part count is checked, so any four-part dotted string groups by its first
            // three parts: "a.b.c.d" becomes "net:a.b.c". Anything else is its own group.
            return if (octets.size == IPV4_OCTETS) {
                "net:${octets.take(IPV4_PREFIX_OCTETS).joinToString(".")}"
            } else {
                "ip:$address"
            }
        }

        val countryKey = server.countryCode

        // A server with neither address nor country is grouped alone by its id.
        return if (countryKey.isNotEmpty()) "cc:$countryKey" else "id:${server.id}"
    }

    // An empty device country matches no server. Codes are compared ignoring case.
    private fun VpnServer.isIn(deviceCountry: String): Boolean =
        deviceCountry.isNotEmpty() && countryCode.equals(deviceCountry, ignoreCase = true)

    companion object {
        // This is the budget for ordinary legs. The white reserve and the leaving server's legs
        // are added on top.
        private const val MAX_CANDIDATES = 12
        private const val COOLDOWN_OFFSET = 1
        private const val SATURATED_OFFSET = 1
        private const val COLD_TIER_RANK = 1
        private const val API_ONLY_TIER_RANK = 2
        // MAX_VALUE sorts an unpinned server after every pinned one.
        private const val NOT_PINNED = Int.MAX_VALUE
        // MAX_VALUE sorts an unmeasured server after every measured one and never counts as
        // answering within 2500 ms.
        private const val UNRANKED = Int.MAX_VALUE
        private const val IPV4_OCTETS = 4
        private const val IPV4_PREFIX_OCTETS = 3
        private const val PIN_SWITCH_TOLERANCE_MS = 50
        private const val PIN_OVERRIDE_RATIO = 2
    }

}
