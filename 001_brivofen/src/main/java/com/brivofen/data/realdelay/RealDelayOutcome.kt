package com.brivofen.data.realdelay

/** How a measurement attempt resolved. */
sealed interface RealDelayOutcome {
    /** A successful measurement: warm and cold delays in milliseconds. */
    data class Measured(
        val warmMs: Int,
        val coldMs: Int,
        /** True when the primary URL failed and the fallback URL answered instead. */
        val usedFallback: Boolean,
    ) : RealDelayOutcome

    /** A target answered, but with a status other than the expected success. */
    data class NonSuccess(val httpStatus: Int) : RealDelayOutcome

    /** Node-layer failure of the given [kind]. */
    data class Failed(val kind: FailureKind) : RealDelayOutcome

    /** The node could not be observed, for the given [reason]. */
    data class Inconclusive(val reason: InconclusiveReason) : RealDelayOutcome
}
