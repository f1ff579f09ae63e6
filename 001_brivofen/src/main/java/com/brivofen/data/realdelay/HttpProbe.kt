package com.brivofen.data.realdelay

/** Outcome of an HTTP probe, with the time it took. */
sealed interface HttpProbe {
    /**
     * Both outcomes carry elapsedMs, so timing is readable without first matching the case.
     */
    val elapsedMs: Int
    data class Status(val code: Int, override val elapsedMs: Int) : HttpProbe
    data class Error(val kind: TransportKind, override val elapsedMs: Int) : HttpProbe
}
