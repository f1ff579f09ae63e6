package com.brivofen.data.realdelay

/**
 * Engine-agnostic classification of the ways a real-delay probe key fetch ends without a usable key.
 */
internal sealed interface ProbeFetchFailure {
    /** Stop fetching for [reason]; [durationMs], when set, is how long the halt lasts. */
    data class Halt(val reason: ProbeKeyFetcher.HaltReason, val durationMs: Long?) : ProbeFetchFailure

    /** Back off the current leg for [durationMs]; [tryOtherLeg] tells whether the other leg may still be tried. */
    data class Backoff(val durationMs: Long, val tryOtherLeg: Boolean) : ProbeFetchFailure

    /** The cluster leg's protocol is unavailable, so that leg is disabled. */
    data object ClusterLegDisabled : ProbeFetchFailure

    /** Feature locked: a premium account is required. */
    data object Locked : ProbeFetchFailure
}
