package com.brivofen.data.realdelay

/** Combines the three gate inputs into a [RealDelaySweeper.Gate]. */
private class DriveGateBuilder {
    suspend operator fun invoke(
        demanded: Boolean,
        loggedIn: Boolean,
        online: Boolean,
    ): RealDelaySweeper.Gate {
        // These are positional Booleans, so swapped arguments still compile but mislabel the gate.
        return RealDelaySweeper.Gate(demanded, loggedIn, online)
    }
}
