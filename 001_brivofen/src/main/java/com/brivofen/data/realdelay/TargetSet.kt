package com.brivofen.data.realdelay

/**
 * Pure target selection for the checks — the decision of “who to ask” and in what order
 * (nothing goes outside: no socket, no tracker).
 */
internal class TargetSet(
    /** All sweep targets in sweep order. */
    val ordered: List<SweepTarget>,
    /** IDs of the head servers. */
    val headIds: Set<String>,
    /** IDs of the cold servers. */
    val coldIds: Set<String>,
    /** Servers admissible to the background sweep. */
    val admissibleIds: Set<String>,
    /** XDRIVE targets, kept as a separate bucket; empty by default. */
    val xdrive: List<SweepTarget> = emptyList(),
) {
    /** No target has a leg to measure under the current protocol preference. */
    val nothingMeasurable: Boolean get() = ordered.all { it.legs.isEmpty() } && xdrive.isEmpty()

    /**
     * Both kinds keep the order of ordered; xdrive targets are never returned here, whatever the
     * kind.
     */
    fun of(kind: SweepKind) = when (kind) {
        // IDs in headIds with no matching target are ignored.
        SweepKind.HEAD -> ordered.filter { it.id in headIds }
        SweepKind.FULL -> ordered
    }
}
