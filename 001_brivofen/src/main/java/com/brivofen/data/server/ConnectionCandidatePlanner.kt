package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayVerdictSource
import com.brivofen.data.realdelay.toRealDelayLegs
import com.brivofen.data.settings.ProtocolPreference

/**
 * Orders the server × protocol dial plan: which (server, protocol) attempts to
 * make, and in what order, for one auto-connect or fail-over.
 */
class ConnectionCandidatePlanner(

    private val lastGoodStore: LastGoodConnectionStore,

    private val failureCooldownStore: FailureCooldownStore,

    private val autoSpreadStore: AutoSpreadStore,

    private val log: (() -> String) -> Unit = {},

    /** Peers' measured Real-delay verdicts. Defaults to [RealDelayVerdictSource.NONE]. */
    private val realDelayVerdicts: RealDelayVerdictSource = RealDelayVerdictSource.NONE,

    /**
     * Whether working-set-only protocols (such as XRAY_XHTTP) may enter the plan
     * at all; even then only for nodes that serve them.
     */
    private val xhttpLegAllowed: Boolean = true,
) {

    /**
     * Build the priority-ordered list of server+protocol attempts for an
     * auto-connect or fail-over.
     *
     * Ordering:
     *  1. The admissible preferred server.
     *  2. Last-good servers (same country first), each yielding only to a spread
     *     winner that is measurably much faster.
     *  3. The spread winner of the best band (only without a preferred server).
     *  4. The remaining dialable pool in [remainingOrder].
     * Whitelist-capable servers are held back as a one-server reserve, and the
     * server being left is re-dialled last.
     *
     * @param preferred user's pinned server, if any.
     * @param avoidServerIds servers this connect already tried, oldest first; the
     *        last one is the server being left.
     * @param offlineNodes catalogued nodes by server id, with their advertised
     *        protocols and whitelist / cold tags.
     * @param paidPoolsAllowed whether paid pools are admissible for this viewer.
     */
    suspend fun plan(
        servers: List<VpnServer>,
        preferred: VpnServer?,
        protocolPref: ProtocolPreference,
        countryKey: String,
        /** Fresh probe latency by server id. */
        latency: Map<String, Int> = emptyMap(),
        avoidServerIds: List<String> = emptyList(),
        offlineNodes: Map<String, OfflineNode> = emptyMap(),
        paidPoolsAllowed: Boolean,
    ): List<ConnectionCandidate> {
        // The predicate is true for servers to exclude; a barred preferred server is treated as
        // none.
        val admissible = admissionBar(paidPoolsAllowed, offlineNodes)
        val entitled = servers.filterNot { admissible(it) }
        val entitledPreferred = preferred?.takeUnless { admissible(it) }
        // Returns before any store is read.
        if (entitled.isEmpty() && entitledPreferred == null) return emptyList()
        val whitelist = whitelistTest(offlineNodes)
        val intent = protocolPref.toConcreteOrNull()
        val knownCountry = countryKey.trim()
        val cooled = failureCooldownStore.activeCooldownIds(countryKey)
        val rotation = rotationRank(avoidServerIds, cooled)
        val active = entitled.filter { it.isActive }
        val activeById = active.associateBy { it.id }
        // The server being left is excluded from the ordering and re-enters as
        // the last resort.
        val leaving = avoidServerIds.lastOrNull()
            ?.let { activeById[it] }
            ?.takeIf { it.id != entitledPreferred?.id }
        // A cooled server loses its proof here, so it has no saved protocol. When it is the server
        // being left, its legs are appended in menu order.
        val proven = lastGoodCandidates(countryKey, activeById, intent)
            // A cooled server loses its last-good front position.
            .filterNot { cooled.contains(it.server.id) }
            // A catalogued node that no longer serves the saved protocol is no proof.
            .filterNot { holdsButCannotDial(offlineNodes, it.server.id, it.protocol) }
        // Home proofs lead, and each half keeps the store's order.
        val (provenHome, provenAbroad) = proven.partition { it.server.isIn(knownCountry) }
        val orderedProven = provenHome + provenAbroad
        // First proven protocol per server, and each server's first position among the proofs.
        val savedProtocol = LinkedHashMap<String, ConcreteProtocol>()
        orderedProven.forEach { savedProtocol.getOrPut(it.server.id) { it.protocol } }
        val pinOrder = LinkedHashMap<String, Int>()
        // Positions index the full proof list, so a server with two proofs leaves a gap. Only the
        // relative order is compared.
        orderedProven.forEachIndexed { index, candidate -> pinOrder.getOrPut(candidate.server.id) { index } }
        // Pins allowed to lead: catalogued (when a catalogue exists), not
        // whitelist-capable and not already tried by this connect.
        val leadingPins = orderedProven
            .filter { offlineNodes.isEmpty() || offlineNodes.containsKey(it.server.id) }
            .filterNot { whitelist(it.server) }
            .filterNot { avoidServerIds.contains(it.server.id) }
        // The preferred server gets a menu even when inactive or absent from servers.
        val protocolsById = (active + listOfNotNull(entitledPreferred)).associate { server ->
            server.id to protocolsFor(
                intent = intent,
                saved = savedProtocol[server.id],
                node = offlineNodes[server.id],
                whitelisted = whitelist(server),
            )
        }
        val realDelayRank = realDelayRanker(active, protocolsById, offlineNodes, whitelist)
        val lastResortRank = tailRank(offlineNodes, protocolsById, pinOrder)
        val seed = autoSpreadStore.seed()
        // Keys depend only on the seed, country key and id, so the same seed gives the same tie
        // order on every plan.
        val tieKeys = active.associate { it.id to ConnectSpread.tieBreakKey(seed, countryKey, it.id) }
        // The leaving server is kept out before sorting and spreading, so it cannot win the spread
        // or appear twice.
        val sortedActive = active
            .filter { it.id != leaving?.id }
            .sortedWith(
                remainingOrder(
                    knownCountry,
                    latency,
                    cooled,
                    rotation,
                    lastResortRank,
                    offlineNodes,
                    tieKeys = tieKeys,
                    isWhitelisted = whitelist,
                    realDelayRank = realDelayRank,
                )
            )
        // A preferred server disables the spread, so nothing is placed ahead of it.
        val winner = if (entitledPreferred == null) {
            spreadHead(
                sortedActive,
                bandGate(knownCountry, cooled, rotation, lastResortRank, whitelist, realDelayRank),
                latency,
                seed,
                countryKey,
            )
        } else {
            null
        }
        // Outrun test example: a winner at 40 ms and a pin at 120 ms give 120 ≥ 90 and 120 ≥ 80,
        // so the winner goes first. A winner at 200 ms and a pin at 300 ms clear the 50 ms margin
        // but not 400, so the pin stays ahead. An unmeasured side never outruns.
        val ranked = rankServers(
            entitledPreferred,
            leadingPins,
            winner,
            sortedActive,
        ) { pin, candidate -> pinMayBeOutrun(pin, candidate, latency, offlineNodes) }
        val planned = withWhitelistReserve(ranked, whitelist, entitledPreferred?.id, protocolsById)
        val savedScore = leaving?.let { savedProtocol[it.id] }
        return withLeavingFallback(planned, leaving, savedScore, protocolsById, whitelist, latency)
    }

    /**
     * Per-server protocol menus for Real-delay probing: the same legs [plan]
     * would dial, led by each server's saved last-good protocol. No cooldown or
     * admission filtering.
     */
    suspend fun leadingProtocols(
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
        countryKey: String,
        offlineNodes: Map<String, OfflineNode>,
    ): Map<String, List<ConcreteProtocol>> {
        val intent = protocolPref.toConcreteOrNull()
        val whitelist = whitelistTest(offlineNodes)
        // Every given server is looked up, active or not.
        val activeById = servers.associateBy { it.id }
        // The first proof per server counts, in store order.
        val proof = lastGoodCandidates(countryKey, activeById, intent)
            .filterNot { holdsButCannotDial(offlineNodes, it.server.id, it.protocol) }
            .distinctBy { it.server.id }
            .associate { it.server.id to it.protocol }
        return servers.associate { server ->
            server.id to protocolsFor(
                intent = intent,
                saved = proof[server.id],
                node = offlineNodes[server.id],
                whitelisted = whitelist(server),
            ).toRealDelayLegs()
        }
    }

    /** Hard-whitelist capability: a server flagged as whitelist, or a catalogued
     * node tagged whitelist. */
    private fun whitelistTest(offlineNodes: Map<String, OfflineNode>):
        (VpnServer) -> Boolean = { it.isWhitelist || offlineNodes[it.id]?.whitelist == true }

    /** Real-delay rank per server from one snapshot of the peer verdicts;
     * whitelist-capable and cold catalogued servers are flagged to the ranker. */
    private fun realDelayRanker(
        active: List<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        offlineNodes: Map<String, OfflineNode>,
        whitelist: (VpnServer) -> Boolean,
    ): (VpnServer) -> Int =
        realDelayVerdicts.snapshot().ranker(active, protocolsById) {
            whitelist(it) || offlineNodes[it.id]?.isCold == true
        }

    /**
     * The server order of the plan: preferred, then the leading pins (a spread
     * winner that may outrun a pin goes just ahead of it), then the spread
     * winner, then the rest. Each server appears once, at its first position.
     */
    private fun rankServers(
        preferred: VpnServer?,
        leadingPins: List<ConnectionCandidate>,
        spreadWinner: VpnServer?,
        ordered: List<VpnServer>,
        mayBeOutrun: (pin: VpnServer, winner: VpnServer) -> Boolean,
    ): Collection<VpnServer> {
        val ranked = LinkedHashMap<String, VpnServer>()
        // The first insertion wins, so a server keeps its earliest position and later adds do
        // nothing.
        fun add(server: VpnServer) { ranked.getOrPut(server.id) { server } }
        preferred?.let(::add)
        for (pin in leadingPins) {
            // Because add is idempotent, the winner lands only ahead of the first pin it may
            // outrun; later pins cannot move it.
            spreadWinner?.let { score ->
                if (mayBeOutrun(pin.server, score)) add(score)
            }
            add(pin.server)
        }
        spreadWinner?.let(::add)
        ordered.forEach(::add)
        return ranked.values
    }

    /**
     * Appends the server being left as the last resort, its proven protocol
     * last. When it is whitelist-capable and no ordinary candidate answered
     * under 2.5 s, the appended whitelist reserve moves to the front. With an
     * otherwise empty plan its proven protocol goes first.
     */
    private fun withLeavingFallback(
        planned: List<ConnectionCandidate>,
        leaving: VpnServer?,
        proven: ConcreteProtocol?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        whitelist: (VpnServer) -> Boolean,
        latency: Map<String, Int>,
    ): List<ConnectionCandidate> {
        if (leaving == null) return planned
        val protocols = protocolsById[leaving.id].orEmpty()
        val first = proven?.takeIf { it in protocols }
        // The proven protocol goes to the end, so the leaving server's other legs are dialled
        // before it.
        val ordered = (protocols.minus(listOfNotNull(first).toSet()) + listOfNotNull(first))
            .map { ConnectionCandidate(leaving, it) }
        // This counts trailing candidates, not servers, so one reserve server with two legs gives
        // 2.
        val appendedReserve = planned.takeLastWhile { whitelist(it.server) }.size
        // An unmeasured server counts as UNRANKED, so it never makes the plan fast.
        val hasFastOrdinary = planned.dropLast(appendedReserve).any { (latency[it.server.id] ?: UNRANKED) < 2500 }
        return when {
            // With nothing else to dial, the proven protocol leads instead.
            planned.isEmpty() -> (listOfNotNull(first) + protocols.minus(listOfNotNull(first).toSet())).map { ConnectionCandidate(leaving, it) }
            // The reserve moves ahead only when it is a proper, non-empty tail. A count of 0, or a
            // plan made only of reserve legs, keeps the order. Example: [A:XRAY, W:XRAY,
            // W:XRAY_XHTTP] with a whitelist-capable server being left and no ordinary latency
            // under 2500 gives [W:XRAY, W:XRAY_XHTTP, A:XRAY], followed by the leaving legs.
            !whitelist(leaving) || appendedReserve !in 1 until planned.size || hasFastOrdinary -> planned + ordered
            else -> planned.takeLast(appendedReserve) + planned.dropLast(appendedReserve) + ordered
        }
    }

    /** True for servers this viewer may not be planned onto. */
    private fun admissionBar(
        paidPoolsAllowed: Boolean,
        offlineNodes: Map<String, OfflineNode>,
    ): (VpnServer) -> Boolean = { server ->
        isInadmissible(server, paidPoolsAllowed, offlineNodes)
    }

    /** Expands ordinary servers first and appends at most one whitelist-capable
     *  server as a reserve; without ordinary candidates the whole reserve is
     *  expanded. The preferred server never counts as reserve. */
    private fun withWhitelistReserve(
        ranked: Collection<VpnServer>,
        whitelist: (VpnServer) -> Boolean,
        entitledPreferredId: String?,
        protocolsById: Map<String, List<ConcreteProtocol>>,
    ): List<ConnectionCandidate> {
        // The preferred server stays ordinary even when whitelist-capable, so it is never turned
        // into reserve.
        val (grey, ordinary) = ranked.partition { whitelist(it) && it.id != entitledPreferredId }
        val savedFirst = expandAndCap(ordinary, protocolsById)
        // Empty means no ordinary server has a dialable protocol, so the whole reserve is expanded
        // under the same cap.
        if (savedFirst.isEmpty()) return expandAndCap(grey, protocolsById)
        // Only the highest-ranked whitelist-capable server is kept as reserve.
        return savedFirst + expandAndCap(grey.take(1), protocolsById)
    }

    /**
     * Picks a [ConnectSpread] winner among the servers sharing the best
     * [BandGate], or null when fewer than two share it.
     */
    private fun spreadHead(
        sortedActive: List<VpnServer>,
        bandGate: (VpnServer) -> BandGate,
        latency: Map<String, Int>,
        seed: Long,
        countryKey: String,
    ): VpnServer? {
        // Null only when sortedActive is empty.
        val bestGate = sortedActive.minOfOrNull(bandGate)
        if (bestGate == null) {
            log { "country=$countryKey band=0(no-dialable) — nothing to spread" }
            return null
        }
        val candidates = sortedActive.filter { bandGate(it) == bestGate }
        if (candidates.size < 2) {
            // The reason is only logged; every branch returns null.
            val collapse = when {
                bestGate.rotation > 0 -> "rotation"
                splitOnlyByRealDelay(sortedActive, bandGate, bestGate) -> "real-delay"
                else -> "gate-collapse"
            }
            log { "country=$countryKey band=${candidates.size}/${sortedActive.size}($collapse) — no spread" }
            return null
        }
        val result = ConnectSpread.pick(candidates, latency, seed, countryKey)
        log { "country=$countryKey ${result.diagnostic()}" }
        return result.winner
    }

    /** Whether at least two servers would share the best band if Real-delay were ignored. */
    private fun splitOnlyByRealDelay(
        ordered: List<VpnServer>,
        gate: (VpnServer) -> BandGate,
        bestGate: BandGate,
    ): Boolean {
        // Zeroing both Real-delay fields shows whether two or more servers shared the band before
        // Real-delay split it. The answer only labels the log line.
        val bestIgnoringRealDelay = bestGate.copy(realDelayDead = 0, realDelayRank = 0)
        return ordered.count { gate(it).copy(realDelayDead = 0, realDelayRank = 0) == bestIgnoringRealDelay } >= 2
    }

    /** 1 when the Real-delay rank marks the server unreachable (rank 2), else 0. */
    private fun realDelayDead(rank: Int): Int = if (rank == 2) 1 else 0

    /**
     * Whether a spread winner should go ahead of a last-good pin: only without
     * a catalogue, and only when both are measured and the pin is slower by at
     * least [PIN_SWITCH_TOLERANCE_MS] and by at least [PIN_OVERRIDE_RATIO].
     */
    private fun pinMayBeOutrun(
        pin: VpnServer,
        winner: VpnServer,
        latency: Map<String, Int>,
        offlineNodes: Map<String, OfflineNode>,
    ): Boolean =
        offlineNodes.isEmpty() &&
            pin.id != winner.id &&
            latency[pin.id]?.let { pinEff ->
                latency[winner.id]?.coerceAtLeast(1)?.let { winnerEff ->
                    pinEff >= winnerEff + PIN_SWITCH_TOLERANCE_MS &&
                        pinEff >= winnerEff * PIN_OVERRIDE_RATIO
                }
            } == true

    /**
     * Reads saved last-good candidates, keeps only server+protocol pairs still
     * present and compatible with the current intent, and converts them to
     * concrete candidates.
     */
    private suspend fun lastGoodCandidates(
        countryKey: String,
        activeById: Map<String, VpnServer>,
        intent: ConcreteProtocol?,
    ): List<ConnectionCandidate> {
        val stored = lastGoodStore.get(countryKey)
        return stored.mapNotNull { candidate ->
            val server = activeById[candidate.serverId] ?: return@mapNotNull null
            // A pin value that does not parse drops the proof.
            val protocol = ConcreteProtocol.fromPinValue(candidate.protocol)
                ?: return@mapNotNull null
            // Proofs whose protocol the current intent rules out are skipped.
            if (!allowedUnder(protocol, intent)) return@mapNotNull null
            ConnectionCandidate(server = server, protocol = protocol)
        }
    }

    private fun expandAndCap(
        ranked: Collection<VpnServer>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
    ): List<ConnectionCandidate> {
        // Servers with an empty menu are dropped before the budget is counted, so they cannot
        // shrink it.
        val perServer = ranked.filter { protocolsById[it.id].orEmpty().isNotEmpty() }
        // The server budget is MAX_CANDIDATES divided by the longest menu, at least 1. The total
        // stays within 12 while no menu is longer than 12. Example: a longest menu of 3 allows 4
        // servers and at most 12 candidates; a longest menu of 5 allows 2 servers. An empty list
        // allows 12 but has nothing to take.
        val maxLegs = perServer.maxOfOrNull { protocolsById[it.id].orEmpty().size } ?: 1
        val allowedServers = maxOf(MAX_CANDIDATES / maxLegs, 1)
        return diversify(perServer, allowedServers)
            .flatMap { server -> protocolsById[server.id].orEmpty().map { ConnectionCandidate(server, it) } }
    }

    /**
     * The ordered protocol list for one server.
     *
     *  - Whitelist-capable servers get the Xray family only.
     *  - Explicit Hysteria2 keeps only Hysteria2; any other explicit protocol
     *    gets the Xray family.
     *  - Without an explicit protocol, a saved Hysteria2 leads the Xray family;
     *    otherwise Hysteria2 comes last.
     * Inside the Xray family a saved XRAY_XHTTP goes first. Working-set-only
     * protocols need [xhttpLegAllowed] and a node that serves them. A catalogued
     * [node] then narrows the list to what it serves, unless nothing would remain.
     */
    private fun protocolsFor(
        intent: ConcreteProtocol?,
        saved: ConcreteProtocol?,
        node: OfflineNode?,
        whitelisted: Boolean,
    ): List<ConcreteProtocol> {
        // A saved XRAY_XHTTP leads the Xray family; any other saved value keeps XRAY first.
        val xrayClass = if (saved == ConcreteProtocol.XRAY_XHTTP) {
            listOf(ConcreteProtocol.XRAY_XHTTP, ConcreteProtocol.XRAY)
        } else {
            listOf(ConcreteProtocol.XRAY, ConcreteProtocol.XRAY_XHTTP)
        }
        val base = when {
            // Whitelist capability outranks the explicit intent, Hysteria2 included.
            whitelisted -> xrayClass
            intent == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2)
            intent != null -> xrayClass
            saved == ConcreteProtocol.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2) + xrayClass
            else -> xrayClass + ConcreteProtocol.HYSTERIA2
        }
        // A working-set-only protocol needs a node that serves it, so without a node it is always
        // dropped.
        val dialable = base.filterNot {
            it.isWorkingSetOnly && (!xhttpLegAllowed || !serves(node, it))
        }
        if (node == null) return dialable
        val verdict = dialable.filter { it in node.protocols }
        // If narrowing would leave nothing, the list falls back to the unnarrowed one, so
        // narrowing alone never empties a menu.
        return verdict.ifEmpty { dialable }
    }

    /**
     * Tail tier and pin position per server. Without a catalogue every tier is 0;
     * otherwise a server whose catalogued node serves none of its protocols gets
     * [API_ONLY_TIER_RANK], a cold node [COLD_TIER_RANK], the rest 0.
     */
    private fun tailRank(
        offlineNodes: Map<String, OfflineNode>,
        protocolsById: Map<String, List<ConcreteProtocol>>,
        pinOrder: Map<String, Int>,
    ): (VpnServer) -> TailRank = { server ->
        val node = offlineNodes[server.id]
        val tier = when {
            offlineNodes.isEmpty() -> 0
            // When a catalogue exists, a server with no node, or with an empty menu, also lands in
            // API_ONLY_TIER_RANK.
            !servesAny(node, protocolsById[server.id].orEmpty()) -> API_ONLY_TIER_RANK
            node?.isCold == true -> COLD_TIER_RANK
            else -> 0
        }
        TailRank(tier, pinOrder[server.id] ?: NOT_PINNED)
    }

    /** Whether the catalogued node advertises [protocol]. */
    private fun serves(node: OfflineNode?, protocol: ConcreteProtocol): Boolean =
        protocol in (node?.protocols ?: emptyList())

    private fun servesAny(node: OfflineNode?, wanted: List<ConcreteProtocol>): Boolean =
        wanted.any { serves(node, it) }

    /** Whether the server is catalogued but its node does not serve [protocol]. */
    private fun holdsButCannotDial(
        offlineNodes: Map<String, OfflineNode>,
        serverId: String,
        protocol: ConcreteProtocol,
    ): Boolean =
        offlineNodes[serverId]?.let { protocol !in it.protocols } == true

    /**
     * Rotation rank per server id: 0 for untried servers, the 1-based position of
     * the first attempt for tried ones, and past every tried one for cooled ones.
     */
    private fun rotationRank(
        avoidServerIds: List<String>,
        cooled: Set<String>,
    ): (String) -> Int {
        // With no tried servers, every id ranks 0, cooled ones included. Cooling then counts only
        // through the later cooled keys.
        if (avoidServerIds.isEmpty()) return { 0 }
        val tried = HashMap<String, Int>(avoidServerIds.size).apply {
            // getOrPut keeps a server's first attempt. Example: [a, b, a] gives a=1 and b=2, and
            // cooled servers rank 3 + COOLDOWN_OFFSET = 4.
            avoidServerIds.forEachIndexed { index, id -> getOrPut(id) { index + 1 } }
        }
        val cooledRank = avoidServerIds.size + COOLDOWN_OFFSET
        // A cooled id takes cooledRank even when it was also tried.
        return { id -> if (id in cooled) cooledRank else tried[id] ?: 0 }
    }

    // Load enters the band only as the saturated flag, and latency not at all. Servers that differ
    // only in those share a band and are spread.
    private fun bandGate(
        countryKey: String,
        cooled: Set<String>,
        rotation: (String) -> Int,
        tailRank: (VpnServer) -> TailRank,
        whitelist: (VpnServer) -> Boolean,
        realDelayRank: (VpnServer) -> Int,
    ): (VpnServer) -> BandGate = { server ->
        val rotationRank = rotation(server.id)
        BandGate(
            if (whitelist(server)) 1 else 0,
            tailRank(server).tier,
            rotationRank,
            if (server.isIn(countryKey)) 0 else 1,
            if (server.id in cooled) 1 else 0,
            realDelayDead(realDelayRank(server)),
            // Load of 90% or more counts as saturated.
            if (server.load >= 90) 1 else 0,
            realDelayRank(server),
        )
    }

    // Booleans sort false first, so whitelist-capable servers go last and, through the descending
    // key, home servers go first.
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
    ): Comparator<VpnServer> =
        compareBy<VpnServer> { isWhitelisted(it) }
            .thenBy { tailRank(it).tier }
            .thenBy { rotation(it.id) }
            .thenBy { tailRank(it).rank }
            // Same country first.
            .thenByDescending { it.isIn(deviceCountry) }
            .thenBy { cooled.contains(it.id) }
            .thenBy { realDelayDead(realDelayRank(it)) }
            .thenBy { it.load }
            .thenBy { realDelayRank(it) }
            .thenBy { latency[it.id] ?: UNRANKED }
            // Catalogued nodes after live-list ones.
            .thenBy { offlineNodes.containsKey(it.id) }
            // Seeded tie-break, then the id for a total order.
            .thenBy { tieKeys[it.id] }
            .thenBy { it.id }

    /**
     * Trims [ordered] to [max] servers, first taking one server per network
     * block (see [diversityKey]) and then filling up in order; keeps the order.
     */
    private fun diversify(ordered: List<VpnServer>, max: Int): List<VpnServer> {
        // A list that fits is returned unchanged, with no block filtering.
        if (ordered.size <= max) return ordered
        val byBlock = LinkedHashMap<String, VpnServer>()
        for (server in ordered) {
            byBlock.getOrPut(diversityKey(server)) { server }
        }
        val chosen = byBlock.values.take(max).toMutableSet()
        for (server in ordered) {
            if (chosen.size == max) break
            chosen.add(server)
        }
        // Filtering the input keeps the ranked order, whatever the set's order.
        return ordered.filter { it in chosen }
    }

    /** The /24 prefix of an IPv4 address, else the raw address, else the country, else the id. */
    private fun diversityKey(server: VpnServer): String {
        val ip = server.ipAddress?.trim().orEmpty()
        if (ip.isNotEmpty()) {
            val octets = ip.split('.')
            return if (octets.size == IPV4_OCTETS) {
                "net:" + octets.take(IPV4_PREFIX_OCTETS).joinToString(".")
            } else {
                "ip:$ip"
            }
        }
        val country = server.countryCode
        return if (country.isNotEmpty()) "cc:$country" else "id:${server.id}"
    }

    // An empty country key never matches, so then no server counts as home.
    private fun VpnServer.isIn(deviceCountry: String): Boolean =
        deviceCountry.isNotEmpty() && countryCode.equals(deviceCountry, ignoreCase = true)

    companion object {
        /** Candidate budget shared by each server's legs in [expandAndCap]. */
        private const val MAX_CANDIDATES = 12

        /** Cooled servers rank this far past the last tried one in [rotationRank]. */
        private const val COOLDOWN_OFFSET = 1

        private const val SATURATED_OFFSET = 1

        /** Tail tier of a cold catalogued node. */
        private const val COLD_TIER_RANK = 1

        /** Tail tier of a catalogued node serving none of the server's protocols. */
        private const val API_ONLY_TIER_RANK = 2

        /** Pin position of a server without a last-good proof. */
        private const val NOT_PINNED = Int.MAX_VALUE

        /** Latency of an unmeasured server. */
        private const val UNRANKED = Int.MAX_VALUE

        /** IPv4 octet count for network-block diversification. */
        private const val IPV4_OCTETS = 4

        /** Octets forming the network-block key. */
        private const val IPV4_PREFIX_OCTETS = 3

        /** A spread winner must beat a pin by at least this many ms to go ahead of it. */
        private const val PIN_SWITCH_TOLERANCE_MS = 50

        /** …and by at least this ratio. */
        private const val PIN_OVERRIDE_RATIO = 2
    }
}
