package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Confirmation and next-leg follow-up of one sweep ([SweepConfirmation.run]): the queued first
 * failures are re-measured, together with a control candidate when one is available (see
 * [controlItem]), and held targets then get their next leg measured.
 *
 * All effects come through the shared [SweepEnv] / [SweepRecorder]: keys come from
 * `env.keys`, timed rounds wait on the quiet gate and run through `env.runner`, and reports go
 * through `recorder.commit`.
 */
internal class SweepConfirmation(
    private val env: SweepEnv,
    private val recorder: SweepRecorder,
    private val controlPool: List<SweepTarget>,
    private val forced: Boolean,
    private val label: String,
) {
    // Both phases share one overall cap of 60s; confirmation rounds run in chunks of 8.
    suspend fun run() {
        val queued = recorder.queuedFailures
        // Returning here also skips releaseHeld below.
        if (queued.isEmpty() || env.roundsBlocked()) return
        // A control target is only picked while the recorder has measured nothing yet;
        // otherwise the confirmations run without one.
        val control = if (recorder.measured == 0) controlItem(queued) else null
        // One key-refetch budget shared by the confirmation and next-leg phases.
        val refetches = RefetchBudget()
        withTimeoutOrNull(60_000L) {
            val retries = env.confirmationItems(queued, refetches)
            env.log("$label: confirming ${retries.size}/${queued.size} failures, control=${control != null}")
            // [control] first, then the retries in queue order, in rounds of 8 items.
            rounds((listOfNotNull(control) + retries), RoundRole.CONFIRM, control)

            // ── Next leg ────────────────────────────────────────────────────────────────
            // Held targets get their second leg measured, at most once per interval unless
            // the sweep is forced.
            measureNextLegs(refetches)
        }
        // Release held targets even when the timeout cut the work short.
        recorder.releaseHeld()
    }

    /** Held targets whose next leg is due get that leg measured, followed by one confirmation
     *  pass over the next-leg failures. */
    private suspend fun measureNextLegs(refetches: RefetchBudget) {
        val next =
            recorder.heldTargets.mapNotNull { target -> nextLeg(target)?.let { target to it } }
        if (next.isEmpty() || env.roundsBlocked()) return
        val keyed = mutableListOf<PreparedItem>()
        for ((target, leg) in next) {
            val item = env.keys.ready(target, listOf(leg))
                ?: fetchNextLeg(target, leg, refetches)
            // Targets with neither ready nor fetched keys are left out, so the log can show fewer
            // keyed than due.
            item?.let(keyed::add)
        }
        env.log("$label: measuring the next leg of ${keyed.size}/${next.size} failed servers")
        val firstFailures = rounds(keyed, RoundRole.NEXT_LEG)
        if (firstFailures.isEmpty()) return
        // One retry of the next-leg failures.
        val retries = env.confirmationItems(firstFailures, refetches)
        rounds(retries, RoundRole.NEXT_LEG_CONFIRM)
    }

    /** The second leg of a server's current chain, when it is due: once measured, a next leg
     *  is only re-measured after the normal interval. A forced sweep re-measures it
     *  regardless. */
    private fun nextLeg(target: SweepTarget): ConcreteProtocol? {
        // A target with fewer than two legs has no next leg.
        val leg = target.legs.getOrNull(1) ?: return null
        return if (forced || env.tracker.isDue(RealDelayKey(target.id, leg), false)) leg else null
    }

    /** Fetches keys for a leg that has none ready yet, capped by the shared refetch budget and
     *  gated on the quiet gate. */
    private suspend fun fetchNextLeg(
        target: SweepTarget,
        leg: ConcreteProtocol,
        refetches: RefetchBudget,
    ): PreparedItem? {
        // The budget is spent before the fetch, so a fetch that does not answer Ready still uses
        // one refetch.
        if (!refetches.take()) return null
        env.quiet.await()
        // Any answer other than Ready drops this leg from the next-leg rounds.
        return (env.keys.fetch(target, env.quiet::isQuiet, listOf(leg)) as? KeyAnswer.Ready)?.prepared
    }

    /**
     * Runs [items] in timed rounds of 8 and returns every failure the recorder's commits
     * report, with [control] passed along to each commit.
     */
    private suspend fun rounds(
        items: List<PreparedItem>,
        role: RoundRole,
        control: PreparedItem? = null,
    ): List<PreparedItem> {
        val firstFailures = mutableListOf<PreparedItem>()
        // For example, 19 items run as rounds of 8, 8 and 3.
        for (batch in items.chunked(8)) {
            env.quiet.await()
            // Checked after the gate wait, so a block raised while waiting stops the remaining
            // batches, and their failures are never returned.
            if (env.roundsBlocked()) break // stop once rounds are blocked
            val report = env.runner.run(batch.map { it.item })
            firstFailures += recorder.commit(batch, report, role, control)
        }
        return firstFailures
    }

    /**
     * A reference item for the confirmations: any server outside the failing queue whose latest
     * result was a measurement, most recently measured first. Only targets whose keys are
     * already ready qualify. Null when no such target exists; the confirmations then run
     * without a control.
     */
    private suspend fun controlItem(queued: List<PreparedItem>): PreparedItem? {
        // Failing targets are excluded so the control is not itself one of the failures.
        val failing = queued.mapTo(HashSet()) { it.target.id }
        val candidates = controlPool
            .filter { it.id !in failing }
            .mapNotNull { target ->
                val (_, entry) = env.tracker.latest(target.id) ?: return@mapNotNull null
                // Each surviving pair carries the time elapsed since that measurement; a target
                // with no latest result, or whose entry is null or not a measurement, is skipped.
                entry.takeIf { it.outcome is RealDelayOutcome.Measured }?.let { target to it.at.elapsedNow() }
            }
            .sortedBy { it.second }
        for ((target, _) in candidates) {
            // The first candidate whose keys are already ready wins; no keys are fetched for a
            // control.
            env.keys.ready(target)?.let { return it }
        }
        return null
    }
}
