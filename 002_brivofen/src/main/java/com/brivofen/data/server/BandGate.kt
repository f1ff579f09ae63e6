package com.brivofen.data.server

/**
 * Ordering key for a candidate: the fields are compared in declaration order, lower values first.
 */
internal data class BandGate(
    val whitelisted: Int,
    val tier: Int,
    val rotation: Int,
    val foreign: Int,
    val cooled: Int,
    val saturated: Int,
    val realDelay: Int,
) : Comparable<BandGate> {
    /**
     * Lexicographic: a later field counts only when all earlier fields tie, so whitelisted
     * outranks any realDelay gap.
     */
    override fun compareTo(other: BandGate): Int = compareValuesBy(
        this, other,
        { it.whitelisted },
        { it.tier },
        { it.rotation },
        { it.foreign },
        { it.cooled },
        { it.saturated },
        { it.realDelay },
    )
}
