package com.brivofen.data.trial

/** How one read of the trial state ended. */
internal sealed interface ReadOutcome {
    /** The server answered with an offer. */
    data class Answered(val offer: TrialOffer) : ReadOutcome

    /** The server answered that there is no trial to offer. */
    data object Absent : ReadOutcome

    /** Rate limited; [retryAfterSeconds] is null when no usable Retry-After came. */
    data class Shed(val retryAfterSeconds: Long?) : ReadOutcome

    /** No answer: network, server or an unreadable body. */
    data object Failed : ReadOutcome

    /** Answered and Absent are answers; Shed and Failed are not. */
    val isAnswer: Boolean get() = this is Answered || this == Absent
}
