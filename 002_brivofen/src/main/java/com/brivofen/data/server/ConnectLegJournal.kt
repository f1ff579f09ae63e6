package com.brivofen.data.server

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.paths.WalkEpisode

object ConnectLegJournal {
    private const val FINISHED_MESSAGE = "Connect leg"
    private const val SKIPPED_MESSAGE = "Connect leg skipped"
    private const val FIELD_SERVER = "server"
    private const val FIELD_PROTOCOL = "protocol"
    private const val FIELD_OUTCOME = "outcome"
    private const val FIELD_INDEX = "index"
    private const val FIELD_REASON = "reason"

    /**
     * Logs the terminal outcome of a dial attempt. Expected outcomes (connected or cancelled) are
     * logged at INFO, everything else at WARNING.
     */
    fun finished(serverId: String, protocol: String, outcome: ConnectOutcome, index: Int) {
        // Only CONNECTED and CANCEL are routine; any other ConnectOutcome, including new ones,
        // logs at WARNING.
        val routine = outcome == ConnectOutcome.CONNECTED || outcome == ConnectOutcome.CANCEL
        val severity = if (routine) DiagnosticLevel.INFO else DiagnosticLevel.WARNING
        DiagnosticLog.log(
            severity, DiagnosticCategory.SERVER, FINISHED_MESSAGE,
            linkedMapOf(FIELD_SERVER to serverId, FIELD_PROTOCOL to protocol, FIELD_OUTCOME to outcome.wire, FIELD_INDEX to index.toString()),
        )
    }

    /** A planned leg we decided NOT to dial — the reasoning that's missing from [finished]. */
    fun skipped(episode: WalkEpisode?, candidate: ConnectionCandidate, reason: SkipReason) {
        // Converted once, so the episode record and the log line carry the same protocol string.
        val protocol = candidate.protocol.toPinValue()
        // Without an episode the skip is still logged; only the episode record is left out.
        episode?.skipLeg(candidate.server.id, protocol, reason)
        DiagnosticLog.info(
            DiagnosticCategory.SERVER, SKIPPED_MESSAGE,
            linkedMapOf(
                FIELD_SERVER to candidate.server.id,
                FIELD_PROTOCOL to protocol,
                FIELD_REASON to reason.wire,
            ),
        )
    }
}
