package com.brivofen.data.realdelay

import kotlinx.coroutines.sync.Mutex

/**
 * The collaborators a single sweep pass threads through its phase helpers.
 * Immutable per sweep.
 */
internal data class SweepEnv(
    val tracker: RealDelayTracker,
    val keys: SweepKeys,
    val runner: RealDelayRoundRunner,
    val governor: ModeGovernor,
    val quiet: QuietGate,
    val cells: CellBook,
    val onProgress: (Int) -> Unit,
    val roundsBlocked: () -> Boolean,
    val commitLock: Mutex,
    val log: (String) -> Unit,
)
