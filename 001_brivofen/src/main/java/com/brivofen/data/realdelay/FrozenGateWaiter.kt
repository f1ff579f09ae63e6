package com.brivofen.data.realdelay

/** Waits once on the quiet gate while the interlock is frozen. */
private class FrozenGateWaiter(
    private val sweeper: RealDelaySweeper,
) {
    suspend operator fun invoke(epoch: Long) {
        // The freeze is read once, so a freeze that starts after this check is not waited on.
        if (RealDelayInterlock.isFrozen) sweeper.quiet.await()
    }
}
