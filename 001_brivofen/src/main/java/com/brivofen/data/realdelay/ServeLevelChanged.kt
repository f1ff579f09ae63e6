/*
 * Reports whether the incoming counts' level differs from the level captured at construction.
 */
package com.brivofen.data.realdelay

private class ServeLevelChanged(
    private val level: RealDelayDemand,
) {
    suspend operator fun invoke(counts: RealDelaySweeper.DemandCounts): Boolean {
        return counts.level != level
    }
}
