package com.brivofen.data.realdelay

private class DriveEpochWatcher(
    private val seenEpoch: kotlin.jvm.internal.Ref.LongRef,
    private val sweeper: RealDelaySweeper,
) {
    suspend operator fun invoke(pair: Pair<RealDelaySweeper.Gate, Long>) {
        val (g, epoch) = pair
        // A new epoch while demanded: log why the interlock last paused the sweep.
        if (epoch != seenEpoch.element && g.demanded) {
            // Falls back to a fixed label when the interlock recorded no reason.
            val reason = RealDelayInterlock.lastEntryReason ?: "connect path"
            sweeper.d.log("paused: $reason")
        }
        // The epoch is recorded even when nothing is demanded, so that change is never logged
        // later.
        seenEpoch.element = epoch
        sweeper.serve(g)
    }
}
