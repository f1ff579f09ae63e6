package com.brivofen.data.realdelay

/* Pure helpers for a measurement round. */

/**
 * Systemic-failure guard. When at least [RealDelayPolicy.SYSTEMIC_MIN_ITEMS] outcomes of a round
 * are node answers (Measured/Failed/NonSuccess) and none of them is Measured, the round is deemed
 * systemic: [onSystemic] receives the answer count and every Failed becomes
 * Inconclusive(SYSTEMIC).
 */
internal fun Map<RealDelayKey, RealDelayOutcome>.withSystemicGuard(
    onSystemic: (realAnswers: Int) -> Unit,
): Map<RealDelayKey, RealDelayOutcome> {
    val answers = values.filter { it.isNodeAnswer() }
    // Inconclusive outcomes are left out of the count. A round of only Inconclusive never trips
    // the guard, while four Failed/NonSuccess answers and no Measured do.
    val systemic = answers.size >= RealDelayPolicy.SYSTEMIC_MIN_ITEMS &&
        answers.none { it is RealDelayOutcome.Measured }
    if (!systemic) return this
    onSystemic(answers.size)
    return mapValues { (_, outcome) ->
        if (outcome is RealDelayOutcome.Failed) {
            // Only Failed is rewritten; NonSuccess and Inconclusive pass through unchanged.
            RealDelayOutcome.Inconclusive(InconclusiveReason.SYSTEMIC)
        } else {
            outcome
        }
    }
}

/** "serverId/protocol" identity of a key. */
fun RealDelayKey.label(): String = "$serverId/${protocol.toPinValue()}"

/** A node answer, as opposed to an inability to observe. Inconclusive does not count toward the
 *  systemic floor. */
private fun RealDelayOutcome.isNodeAnswer(): Boolean =
    this is RealDelayOutcome.Measured || this is RealDelayOutcome.Failed || this is RealDelayOutcome.NonSuccess

/** One-line count of each outcome type. */
internal fun Map<RealDelayKey, RealDelayOutcome>.summary(): String {
    // Keys are class simple names, so renaming an outcome subtype silently drops its count to 0.
    val counts = values.groupingBy { it::class.simpleName }.eachCount()
    return "ok=${counts["Measured"] ?: 0} failed=${counts["Failed"] ?: 0} " +
        "nonSuccess=${counts["NonSuccess"] ?: 0} inconclusive=${counts["Inconclusive"] ?: 0}"
}
