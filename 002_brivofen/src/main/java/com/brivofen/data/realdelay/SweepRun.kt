package com.brivofen.data.realdelay

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One sweep: keys the due targets, measures them in rounds, confirms the
 * results and, when no ordinary row answered, falls back to xdrive rows.
 */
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
    private val confirmation = SweepConfirmation(
        env, recorder, controlPool, forced, label = "sweep $kind",
    )

    suspend fun execute(): SweepResult {
        // A HEAD sweep gets 45 s; every other kind gets 180 s for keying and rounds together.
        val budget = if (kind == SweepKind.HEAD) 45_000L else 180_000L
        // Keying and measuring run side by side; null means the budget ran out.
        val complete = withTimeoutOrNull(budget) {
            // coroutineScope returns only after the launched keying finishes too, so the result of
            // runRounds is not final until every target has been keyed or charged.
            coroutineScope {
                launch { keyTargets() }
                runRounds()
            }
        }
        when (complete) {
            null -> env.log("sweep $kind: budget spent — the rest stays pending")
            false -> env.log("sweep $kind: rounds blocked — the rest stays pending")
            true -> Unit
        }
        // Confirmation and the xdrive fallback still run after a timeout or a block, using
        // whatever was recorded.
        confirmation.run()
        measureXdriveFallback()
        env.cells.publish()
        return SweepResult(completed = complete == true, measured = recorder.measured)
    }

    private suspend fun measureXdriveFallback() {
        val ordinaryAnswered = recorder.measured > 0 ||
            env.tracker.hasSteeringSuccess(controlPool.mapTo(HashSet()) { it.id })
        if (xdrive.isEmpty() || ordinaryAnswered) return
        // Xdrive rows are measured only when no ordinary row answered.
        val prepared = mutableListOf<PreparedItem>()
        // At most two due xdrive rows are keyed, and only from keys already ready; a row without
        // one is charged as unavailable.
        for (target in xdrive.filter { it.isDue(env.tracker, forced) }.take(2)) {
            val item = env.keys.ready(target)
            if (item == null) env.cells.markUnavailable(target.id)
            if (item != null) prepared.add(item)
        }
        if (prepared.isEmpty() || env.roundsBlocked()) return
        env.log("sweep $kind: nothing ordinary answers — measuring ${prepared.size} xdrive row(s)")
        // The xdrive phase has its own 150 s budget, separate from the sweep budget.
        withTimeoutOrNull(150_000L) {
            env.quiet.await()
            if (env.roundsBlocked()) return@withTimeoutOrNull
            val report = env.runner.run(prepared.map { it.item })
            recorder.commitXdrive(prepared, report)
            // Rows that failed get one confirmation round.
            val failed = prepared.filter { report.outcomes[it.item.key] is RealDelayOutcome.Failed }
            val confirm = env.confirmationItems(failed, RefetchBudget())
            if (confirm.isNotEmpty()) {
                env.quiet.await()
                if (env.roundsBlocked()) return@withTimeoutOrNull
                val second = env.runner.run(confirm.map { it.item })
                recorder.commitXdrive(confirm, second, confirmation = true)
            }
        } ?: env.log("sweep $kind: xdrive phase budget spent")
    }

    /**
     * Enqueues every due target whose key is ready, then fetches keys for
     * the rest one by one. Once a fetch halts, the remaining targets are
     * charged as unavailable.
     */
    suspend fun keyTargets() {
        try {
            // A ready key is enqueued at once, and only targets without one are kept for fetching.
            val keyless = due.filter { target -> env.keys.ready(target)?.also(::enqueue) == null }
            queue.initialPassDone()
            // indexOfFirst stops at the first halt. With five keyless targets and a halt at index
            // 1, indexes 2–4 are charged here; index 1 was charged inside fetchKey.
            val haltedAt = keyless.indexOfFirst { !fetchKey(it) }
            if (haltedAt >= 0) keyless.drop(haltedAt + 1).forEach(::unavailable)
        } finally {
            // This is signalled even when keying throws or is cancelled by the timeout.
            queue.keyingDone()
        }
    }

    // Fetches the key for one target; false once keying was halted.
    private suspend fun fetchKey(target: SweepTarget): Boolean {
        env.quiet.await()
        val keys = env.keys
        var result = keys.fetch(target, env.quiet::isQuiet)
        if (result == KeyAnswer.NotNow) {
            // One more attempt after the gate is quiet again.
            env.quiet.await()
            result = keys.fetch(target, env.quiet::isQuiet)
        }
        when (result) {
            is KeyAnswer.Ready -> enqueue(result.prepared)
            KeyAnswer.Unavailable, KeyAnswer.Locked, KeyAnswer.Halted ->
                unavailable(target)
            // A second NotNow leaves the target neither queued nor charged, so it stays pending
            // while keying goes on.
            KeyAnswer.NotNow -> Unit
        }
        return result != KeyAnswer.Halted
    }

    private fun enqueue(item: PreparedItem) {
        // The cells are published only when markKeyed reports a change.
        if (env.cells.markKeyed(item.target.id)) env.cells.publish()
        queue.add(item)
    }

    private fun unavailable(target: SweepTarget) {
        env.cells.markUnavailable(target.id)
        env.cells.publish()
        env.onProgress(1)
    }

    /**
     * Measures the queued batches round by round, waiting on the quiet gate
     * before each; returns false if rounds got blocked.
     */
    suspend fun runRounds(): Boolean {
        var batch = queue.nextBatch(first = true)
        while (batch.isNotEmpty()) {
            env.quiet.await()
            if (env.roundsBlocked()) return false
            val round = env.runner.run(batch.map { it.item })
            recorder.commit(batch, round, RoundRole.FIRST)
            env.onProgress(batch.size)
            batch = queue.nextBatch(first = false)
        }
        return true
    }
}
