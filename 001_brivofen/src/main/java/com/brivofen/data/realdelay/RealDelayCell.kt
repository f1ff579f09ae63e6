package com.brivofen.data.realdelay

/**
 * Each cell holds exactly one of these states.
 */
sealed interface RealDelayCell {
    /** The cell is being measured, or is waiting to be. */
    data object Pending : RealDelayCell

    /**
     * The measured delay, held as warmMs.
     */
    data class Value(val warmMs: Int) : RealDelayCell

    /** A probe ran and produced no delay. */
    data object Failed : RealDelayCell

    /** The measurement couldn't be attempted at all. */
    data object Unavailable : RealDelayCell

    /** The protocol is excluded from measuring. */
    data object Excluded : RealDelayCell
}
