package com.brivofen.data.realdelay

import com.brivofen.vpn.DialParams
import com.brivofen.vpn.RealDelayConfig
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/* Pure helpers for a measurement round. */

/**
 * Systemic-failure guard. When at least [RealDelayPolicy.SYSTEMIC_MIN_ITEMS] outcomes of a round
 * are node answers (Measured/Failed/NonSuccess) and none of them is Measured, the round is deemed
 * systemic: [onSystemic] receives the answer count and every Failed becomes
 * Inconclusive(SYSTEMIC).
 */
internal fun Map<RealDelayKey, RealDelayOutcome>.withSystemicGuard(
    onSystemic: (realAnswers: Int) -> Unit,
): Map<RealDelayKey, RealDelayOutcome> {
    val answers = values.filter { it.isNodeAnswer() }
    // Inconclusive outcomes are left out of the count. A round of only Inconclusive never trips
    // the guard, while four Failed/NonSuccess answers and no Measured do.
    val systemic = answers.size >= RealDelayPolicy.SYSTEMIC_MIN_ITEMS &&
        answers.none { it is RealDelayOutcome.Measured }
    if (!systemic) return this
    onSystemic(answers.size)
    return mapValues { (_, outcome) ->
        if (outcome is RealDelayOutcome.Failed) {
            // Only Failed is rewritten; NonSuccess and Inconclusive pass through unchanged.
            RealDelayOutcome.Inconclusive(InconclusiveReason.SYSTEMIC)
        } else {
            outcome
        }
    }
}

/** "serverId/protocol" identity of a key. */
fun RealDelayKey.label(): String = "$serverId/${protocol.toPinValue()}"

/** A node answer, as opposed to an inability to observe. Inconclusive does not count toward the
 *  systemic floor. */
private fun RealDelayOutcome.isNodeAnswer(): Boolean =
    this is RealDelayOutcome.Measured || this is RealDelayOutcome.Failed || this is RealDelayOutcome.NonSuccess

/** One-line count of each outcome type. */
internal fun Map<RealDelayKey, RealDelayOutcome>.summary(): String {
    // Keys are class simple names, so renaming an outcome subtype silently drops its count to 0.
    val counts = values.groupingBy { it::class.simpleName }.eachCount()
    return "ok=${counts["Measured"] ?: 0} failed=${counts["Failed"] ?: 0} " +
        "nonSuccess=${counts["NonSuccess"] ?: 0} inconclusive=${counts["Inconclusive"] ?: 0}"
}

/**
 * The round algorithm, with every platform edge behind a seam.
 *
 * A round admits its items, starts one core for them, measures each slot
 * through that core, stops the core and settles the report.
 */
class RealDelayRoundRunner(
    private val engine: RealDelayEngine,
    private val sessions: ProxiedHttpFactory,
    private val measurer: RealDelayMeasurer,
    private val timeSource: TimeSource,
    private val log: (String) -> Unit,
) {
    /**
     * Run [items] to completion, cancellation, or engine failure.
     *
     * The core is stopped before the report is built.
     */
    suspend fun run(items: List<RoundItem>): RoundReport {
        val progress = RoundProgress()
        val slots = admit(items, progress)
        if (slots.isEmpty()) return RoundReport(progress.outcomes.value, engineFailure = false, protectFailed = false)

        val protect = engine.protectionRequired()
        // Placeholder only; the finally block always replaces it before settle reads it.
        var stop = EngineStop(coreSurvived = false, protectFailures = 0)
        try {
            // The whole round is bounded.
            withTimeoutOrNull(60_000L) { startAndMeasure(slots, protect, progress) }
        } finally {
            // The core is stopped even when the round fails or is cancelled.
            stop = withContext(NonCancellable) { stopCore() }
        }
        // Settling after the stop lets coreSurvived and protectFailures reflect the real shutdown.
        return settle(slots, protect, progress, stop)
    }

    // ── admission: defects of our own, before anything is spawned ─────────

    private fun admit(items: List<RoundItem>, progress: RoundProgress): MutableList<Slot> {
        val slots = mutableListOf<Slot>()
        items.forEachIndexed { ordinal, item ->
            when (val defect = RealDelayConfig.defectOf(item.params)) {
                null -> if (RealDelayConfig.isSupported(item.params)) {
                    // Port 0 is replaced by assignPorts before the first config is built.
                    slots += Slot(ordinal, item, port = 0) // filled in by assignPorts
                } else {
                    progress.record(item.key, RealDelayOutcome.Inconclusive(InconclusiveReason.UNSUPPORTED_TLS))
                }
                else -> {
                    log("round: ${item.key.label()} refused before start ($defect)")
                    progress.record(item.key, RealDelayOutcome.Inconclusive(InconclusiveReason.BAD_OUTBOUND))
                }
            }
        }
        return slots
    }

    // ── the core ──────────────────────────────────────────────────────────

    private suspend fun startAndMeasure(
        slots: MutableList<Slot>,
        protect: Boolean,
        progress: RoundProgress,
    ) {
        // One credential pair serves both the core config and every session in this round.
        val credentials = engine.newCredentials()
        val startedAt = timeSource.markNow()

        // Without a running core there is nothing to measure.
        if (!startCore(slots, credentials, protect, progress)) return
        // Set only once the core runs; settle maps every slot to ENGINE_START while it is false.
        progress.started.value = true
        log("round n=${slots.size} core up ${startedAt.elapsedNow().inWholeMilliseconds}ms protect=$protect")

        // At most 4 measurements run at once.
        val leases = Semaphore(4)
        // Returns only after every launched measurement has finished or been cancelled.
        coroutineScope {
            for (slot in slots) launch {
                leases.withPermit {
                    progress.record(slot.item.key, measureOne(slot, credentials))
                }
            }
        }
    }

    /**
     * Spawn the core for [slots], resolving port collisions and refused
     * outbounds as far as they will go.
     */
    private suspend fun startCore(
        slots: MutableList<Slot>,
        credentials: ProxyCredentials,
        protect: Boolean,
        progress: RoundProgress,
    ): Boolean {
        var attempts = 0
        // Ports are reserved before the first attempt; if that fails, the loop never runs and
        // attempts stays 0.
        var state = if (assignPorts(slots)) Start.TRYING else Start.GAVE_UP
        // At most 9 starts; the loop also ends once every slot has been refused.
        while (state == Start.TRYING && slots.isNotEmpty() && attempts < 9) {
            attempts++
            val config = RealDelayConfig.build(
                slots.map { RealDelayConfig.Item(it.ordinal, it.item.params, it.port) },
                user = credentials.user,
                pass = credentials.pass,
            )
            state = when (val start = attemptStart(config, protect)) {
                EngineStart.Ok -> Start.RUNNING
                is EngineStart.BadOutbound ->
                    if (removeRefused(slots, start.ordinal, progress)) Start.TRYING else Start.GAVE_UP
                // A port was taken: reserve fresh ones and try again.
                EngineStart.PortInUse -> if (assignPorts(slots)) Start.TRYING else Start.GAVE_UP
                is EngineStart.Failed -> Start.GAVE_UP
            }
        }
        val running = state == Start.RUNNING
        // When every slot was refused, each already carries BAD_OUTBOUND, so nothing is logged.
        if (!running && slots.isNotEmpty()) {
            log("round: core did not start after $attempts attempts")
        }
        return running
    }

    private fun removeRefused(slots: MutableList<Slot>, ordinal: Int, progress: RoundProgress): Boolean {
        val refused = slots.firstOrNull { it.ordinal == ordinal }
        if (refused == null) {
            // The core refused an outbound that is not in this round; there is
            // no slot to mark, so the start is given up.
            log("round: core refused an outbound the round does not have ($ordinal)")
            // False ends the start loop with GAVE_UP.
            return false
        }
        // Removing the slot keeps it out of the next config and out of settle, which sees only the
        // remaining slots.
        slots.remove(refused)
        log("round: core refused ${refused.item.key.label()}")
        progress.record(refused.item.key, RealDelayOutcome.Inconclusive(InconclusiveReason.BAD_OUTBOUND))
        return true
    }

    /** Reserves one distinct loopback port per slot; false if that cannot be done. */
    private fun assignPorts(slots: MutableList<Slot>): Boolean {
        runCatching { engine.reserveLoopbackPorts(slots.size) }
            .onFailure { log("round: no loopback ports (${it::class.simpleName})") }
            .getOrNull()
            ?.takeIf { it.size == slots.size && it.toSet().size == slots.size }
            ?.let { ports ->
                for (i in slots.indices) slots[i] = slots[i].copy(port = ports[i])
                return true
            }
        return false
    }

    private suspend fun attemptStart(config: String, protect: Boolean): EngineStart = try {
        engine.start(config, protect)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation and the round timeout end the round instead of becoming Failed.
        throw cancelled
    } catch (failure: Throwable) {
        // An engine that throws still ends in a result.
        log("round: engine start threw ${failure::class.simpleName}")
        EngineStart.Failed(failure::class.simpleName.orEmpty())
    }

    // ── one measurement ───────────────────────────────────────────────────

    private suspend fun measureOne(slot: Slot, credentials: ProxyCredentials): RealDelayOutcome {
        // X-Driver nodes get a longer budget and their own timeouts.
        val isXdrive = slot.item.params is DialParams.Xdrive
        // Both budgets fit inside the 60-second round bound, which can still cut them short.
        val budget = if (isXdrive) 25_000L else 12_000L
        val timeouts = if (isXdrive) RealDelayMeasurer.Timeouts.XDRIVE else RealDelayMeasurer.Timeouts.DEFAULT
        return withTimeoutOrNull(budget) {
            try {
                sessions.open(slot.port, credentials).use { session ->
                    measurer.measure(session, timeouts)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that when the budget expires, withTimeoutOrNull returns null and the
                // slot becomes BUDGET.
                throw cancelled
            } catch (failure: Throwable) {
                // A session that could not be carried counts as a lost engine
                // for this node.
                log("round: ${slot.item.key.label()} session failed (${failure::class.simpleName})")
                RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_LOST)
            }
        } ?: RealDelayOutcome.Inconclusive(InconclusiveReason.BUDGET)
    }

    private suspend fun stopCore(): EngineStop = try {
        engine.stop()
    } catch (failure: Throwable) {
        // A stop that throws cannot be treated as a survived core.
        log("round: engine stop failed (${failure::class.simpleName})")
        // With coreSurvived false, a started round counts as coreLost.
        EngineStop(coreSurvived = false, protectFailures = 0)
    }

    // ── the report: each rule applied to what actually happened ───────────

    private fun settle(
        slots: List<Slot>,
        protect: Boolean,
        progress: RoundProgress,
        stop: EngineStop,
    ): RoundReport {
        val started = progress.started.value
        val measured = progress.outcomes.value

        val coreLost = started && !stop.coreSurvived
        val protectFailed = started && protect && stop.protectFailures > 0

        val outcomes = slots.associate { slot ->
            val outcome = when {
                !started -> RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START)
                // A protect failure overrides every slot, including ones that measured
                // successfully.
                protectFailed -> RealDelayOutcome.Inconclusive(InconclusiveReason.PROTECT_FAILED)
                // When the core is lost, successful measurements are kept; every other slot
                // becomes ENGINE_LOST.
                coreLost && measured[slot.item.key] !is RealDelayOutcome.Measured ->
                    RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_LOST)
                else -> measured[slot.item.key] ?: RealDelayOutcome.Inconclusive(InconclusiveReason.BUDGET)
            }
            slot.item.key to outcome
        }

        val settled = outcomes.withSystemicGuard { answers ->
            log("round: $answers node answers and no success — systemic, not the nodes")
        }

        // Systemic only when at least one slot reached settlement; an all-refused round is never
        // reported as an engine failure.
        val systemic = settled.isNotEmpty() && (!started || coreLost)
        log("round done ${settled.summary()} coreLost=$coreLost protectFailures=${stop.protectFailures}" +
            " refusedBeforeRun=${measured.keys.count { it !in settled }}")
        // On the right of +, settled wins for any key present in both maps, so admission and
        // refusal outcomes survive only for keys outside settled.
        return RoundReport(measured + settled, engineFailure = systemic, protectFailed = protectFailed)
    }

    private enum class Start { TRYING, RUNNING, GAVE_UP }

    private data class Slot(val ordinal: Int, val item: RoundItem, val port: Int)

    /** The shared state a round is built up from. */
    private class RoundProgress {
        val started = MutableStateFlow(false)
        val outcomes = MutableStateFlow<Map<RealDelayKey, RealDelayOutcome>>(emptyMap())

        fun record(key: RealDelayKey, outcome: RealDelayOutcome) {
            // update retries its transform until the swap succeeds, so up to four concurrent
            // measurements can record without losing each other's entries.
            outcomes.update { it + (key to outcome) }
        }
    }

}
