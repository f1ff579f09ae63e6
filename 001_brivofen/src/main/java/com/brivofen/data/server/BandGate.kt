/*
 * Defines a file-private ranking key that orders field by field: whitelisted decides first, and
 * each later field only breaks ties left by the fields before it.
 */
package com.brivofen.data.server

import kotlin.comparisons.compareValuesBy

/** Ranking key compared field by field in declaration order. */
private data class BandGate(
    val whitelisted: Int,
    val tier: Int,
    val rotation: Int,
    val foreign: Int,
    val cooled: Int,
    val realDelayDead: Int,
    val saturated: Int,
    val realDelay: Int,
) : Comparable<BandGate> {
    /**
     * Sorts ascending, so with equal whitelisted values, tier 1 sorts before tier 2 whatever their
     * realDelay values.
     */
    override fun compareTo(other: BandGate): Int = compareValuesBy(
        this,
        other,
        { it.whitelisted },
        { it.tier },
        { it.rotation },
        { it.foreign },
        { it.cooled },
        { it.realDelayDead },
        { it.saturated },
        { it.realDelay },
    )
}
