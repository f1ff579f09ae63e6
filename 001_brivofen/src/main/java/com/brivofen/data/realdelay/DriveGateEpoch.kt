package com.brivofen.data.realdelay

/** Pairs the current gate with the current network epoch. */
private class DriveGateEpoch {
    /**
     * The gate comes first and the epoch second, which is the order DriveEpochWatcher
     * destructures.
     */
    suspend operator fun invoke(
        g: RealDelaySweeper.Gate,
        epoch: Long,
    ): Pair<RealDelaySweeper.Gate, Long> {
        return g to epoch
    }
}
