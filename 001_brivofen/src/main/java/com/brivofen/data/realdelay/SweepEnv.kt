/*
 * Bundles the collaborators a sweep uses with callbacks that report integer progress, check
 * whether rounds are blocked and log messages.
 */
package com.brivofen.data.realdelay

data class SweepEnv(
    val tracker: RealDelayTracker,
    val keys: SweepKeys,
    val runner: RealDelayRoundRunner,
    val governor: ModeGovernor,
    val quiet: QuietGate,
    val cells: CellBook,
    val onProgress: (Int) -> Unit,
    val roundsBlocked: () -> Boolean,
    val log: (String) -> Unit,
)
