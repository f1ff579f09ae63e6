package com.brivofen.data.realdelay

import kotlin.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class SweepRun(
    private val env: SweepEnv,
    private val kind: SweepKind,
    private val due: List<SweepTarget>,
    private val controlPool: List<SweepTarget>,
    private val xdrive: List<SweepTarget>,
    private val forced: Boolean,
    isCurrent: () -> Boolean,
) {
    private val queue = RoundQueue()
    private val recorder = SweepRecorder(env, isCurrent)

    suspend fun execute(): SweepResult {
        // The budget is 45 s for HEAD sweeps and 3 minutes for every other kind.
        val budget = if (kind == SweepKind.HEAD) 45_000L else 3 * 60_000L
        val withinBudget = withTimeoutOrNull(budget) {
            coroutineScope {
                // Keying runs alongside the rounds, so batches can start before every key is
                // fetched.
                val keying = launch { keyTargets() }
                val drained = runRounds()
                // coroutineScope waits for its children, so a blocked run must cancel keying or it
                // would not return until keying finished.
                if (!drained) keying.cancel()
                drained
            }
        }
        when (withinBudget) {
            null -> env.log("sweep $kind: budget spent — the rest stays pending")
            false -> env.log("sweep $kind: rounds blocked — the rest stays pending")
            else -> {}
        }
        // Confirmation and the xdrive fallback still run after a timeout or blocked rounds.
        confirm()
        measureXdriveFallback()
        // Publish the cell states written by the run.
        env.cells.publish()
        // Only a run that drained within budget counts as complete. A timeout (null) and blocked
        // rounds (false) both report false.
        return SweepResult(withinBudget == true, recorder.measured)
    }

    /**
     * The xdrive fallback: when nothing was measured and the control pool
     * shows no steering success, measure up to two due xdrive rows.
     */
    private suspend fun measureXdriveFallback() {
        if (recorder.measured > 0 ||
            env.tracker.hasSteeringSuccess(controlPool.mapTo(HashSet()) { it.id })
        ) return
        if (xdrive.isEmpty()) return
        // Only due rows, at most two of them.
        val openTargets = xdrive.filter { it.isDue(env.tracker, forced) }.take(2)
        val openItems = openTargets.mapNotNull { t ->
            val item = env.keys.ready(t)
            // Due xdrive rows without a ready key are marked unavailable and skipped.
            if (item == null) env.cells.markUnavailable(t.id)
            item
        }
        if (openItems.isEmpty() || env.roundsBlocked()) return
        env.log("sweep $kind: nothing ordinary answers — measuring ${openItems.size} xdrive row(s)")
        // This phase has its own 40 s budget.
        val opened = withTimeoutOrNull(40_000L) {
            env.quiet.await()
            // This returns Unit rather than null, so the budget message below is logged only on a
            // real timeout.
            if (env.roundsBlocked()) return@withTimeoutOrNull
            val report = env.runner.run(openItems.map { it.item })
            recorder.commitXdrive(openItems, report)
        }
        if (opened == null) {
            env.log("sweep $kind: xdrive phase budget spent")
        }
    }

    /** Key every due target and feed the queue; after a halt the remaining targets go to unavailable. */
    private suspend fun keyTargets() {
        try {
            // Targets with a ready key go straight to the queue; the rest
            // are fetched one by one.
            val fetched = mutableListOf<SweepTarget>()
            for (target in due) {
                val cached = env.keys.ready(target)
                if (cached != null) enqueue(cached) else fetched.add(target)
            }
            queue.initialPassDone()
            // indexOfFirst stops at the first halted fetch. That target is already marked
            // unavailable, so only the ones after it are marked here.
            val stopped = fetched.indexOfFirst { !fetchKey(it) }
            if (stopped >= 0) fetched.drop(stopped + 1).forEach { unavailable(it) }
        } finally {
            // Tells the queue no more items will arrive, even when keying is cancelled or throws.
            queue.keyingDone()
        }
    }

    /**
     * One key fetch: `true` = keyed, unavailable, locked or not now (keep keying),
     * `false` = halted (stop fetching).
     */
    private suspend fun fetchKey(target: SweepTarget): Boolean {
        env.quiet.await()
        var answer = env.keys.fetch(target, env.quiet::isQuiet)
        if (answer == KeyAnswer.NotNow) {
            // Not now: wait for quiet again and retry once.
            env.quiet.await()
            answer = env.keys.fetch(target, env.quiet::isQuiet)
        }
        when (answer) {
            is KeyAnswer.Ready -> enqueue(answer.prepared)
            KeyAnswer.Unavailable, KeyAnswer.Locked, KeyAnswer.Halted -> unavailable(target)
            KeyAnswer.NotNow -> {}
        }
        // NotNow after the retry still returns true. Such a target is left neither keyed nor
        // unavailable.
        return answer != KeyAnswer.Halted
    }

    private fun enqueue(prepared: PreparedItem) {
        // Only a real transition is published.
        if (env.cells.markKeyed(prepared.target.id)) env.cells.publish()
        queue.add(prepared)
    }

    private fun unavailable(target: SweepTarget) {
        env.cells.markUnavailable(target.id)
        env.cells.publish()
        // Each unavailable target counts as one unit of progress, matching the batch sizes
        // reported by rounds.
        env.onProgress(1)
    }

    /** Run rounds until the queue drains; `false` = rounds blocked. */
    private suspend fun runRounds(): Boolean {
        var formed = queue.nextBatch(true)
        while (formed.isNotEmpty()) {
            env.quiet.await()
            if (env.roundsBlocked()) return false
            val report = env.runner.run(formed.map { it.item })
            recorder.commit(formed, report, false)
            env.onProgress(formed.size)
            formed = queue.nextBatch(false)
        }
        return true
    }

    private suspend fun confirm() {
        val failed = recorder.queuedFailures
        if (failed.isEmpty() || env.roundsBlocked()) return
        // A control is only looked for when nothing was measured.
        val control = if (recorder.measured == 0) controlItem(failed) else null
        if (recorder.measured == 0 && control == null) {
            // Nothing succeeded and no control is available: record the
            // failures as systemic.
            env.log("sweep $kind: ${failed.size} failures and no success to set them against — systemic")
            recorder.recordSystemic(failed)
            return
        }
        // The confirmation rounds get a 60 s budget.
        withTimeoutOrNull(60_000L) { confirmRounds(failed, control) }
    }

    private suspend fun confirmRounds(failed: List<PreparedItem>, control: PreparedItem?) {
        // At most ten refetches; items that need none are retried as they are.
        val refetchBudget = 10
        var refetched = 0
        val rounds = failed.mapNotNull { item ->
            if (!item.refetchToConfirm && !env.keys.isDistrusted(item.item.key)) return@mapNotNull item
            // The counter is incremented after the check, so values 0–9 pass. With 12 items
            // needing a refetch, 10 are refetched and 2 are dropped.
            if (refetched++ >= refetchBudget) return@mapNotNull null
            env.quiet.await()
            env.keys.refetchForConfirm(item, env.quiet::isQuiet)
        }
        env.log("sweep $kind: confirming ${rounds.size}/${failed.size} failures, control=${control != null}")
        // The control goes first so it shares the first chunk. For example, a control plus 10
        // items gives chunks of 8 and 3.
        for (chunk in (listOfNotNull(control) + rounds).chunked(8)) {
            env.quiet.await()
            if (env.roundsBlocked()) return
            val report = env.runner.run(chunk.map { it.item })
            recorder.commit(chunk, report, true, control)
        }
    }

    /** The non-failing pool target with the most recent measured success that has a ready key. */
    private suspend fun controlItem(failed: List<PreparedItem>): PreparedItem? {
        val failedIds = failed.mapTo(HashSet()) { it.target.id }
        data class Cached(val target: SweepTarget, val age: Duration)
        val cached = controlPool.filter { it.id !in failedIds }.mapNotNull { t ->
            val sample = env.tracker.latest(t.id)?.second ?: return@mapNotNull null
            if (sample.outcome !is RealDelayOutcome.Measured) return@mapNotNull null
            Cached(t, sample.at.elapsedNow())
        }
        // Ascending age means the most recent success comes first. The first one with a ready key
        // wins.
        for (c in cached.sortedBy { it.age }) {
            env.keys.ready(c.target)?.let { return it }
        }
        return null
    }

}
