package com.brivofen.data.workingset

import com.brivofen.data.diagnostics.DiagnosticLevel
import kotlin.time.Duration

/**
 * The refresh's accumulating record. Every channel tried is recorded
 * with its verdict and logged as the `attempts` field when the refresh
 * finishes.
 */
internal class RefreshJournal(private val forced: Boolean, private val held: () -> WorkingSetDocument?) {
    /**
     * This is the initial capacity only; further attempts still grow the list.
     */
    private val attempts = ArrayList<String>(2)

    /** One channel's verdict, in trial order. */
    fun attempt(channel: WorkingSetChannel, result: String) {
        // Entries take the form "NAME:result" and are joined with "," when the journal finishes.
        attempts += "${channel.name}:$result"
    }

    /** The fetched document was adopted. */
    fun adopted(
        transport: WorkingSetChannel,
        provenance: WorkingSetChannel,
        document: WorkingSetDocument,
    ) {
        // Recorded before finishing, so the adopting transport appears in the attempts field.
        attempt(transport, "adopted")
        finish(
            DiagnosticLevel.INFO,
            "adopted",
            linkedMapOf("transport" to transport.name, "channel" to provenance.name) +
                documentFields(document),
        )
    }

    /** The fetched document was not newer than the kept one. */
    fun notNewer(
        transport: WorkingSetChannel,
        fetched: WorkingSetDocument,
        kept: WorkingSetDocument,
    ) {
        attempt(transport, "not_newer")
        // Logs without an attempts field; the recorded attempt still shows if the journal finishes
        // later.
        logRefresh(
            DiagnosticLevel.INFO,
            "not_newer",
            forced,
            linkedMapOf("transport" to transport.name) +
                documentFields(fetched) + documentFields(kept, prefix = "held_"),
        )
    }

    /** Nothing changed; no attempt is recorded for this transport. */
    fun unchanged(transport: WorkingSetChannel) {
        // The attempts field lists only earlier channels, or "none".
        finish(DiagnosticLevel.INFO, "unchanged", linkedMapOf("transport" to transport.name) + heldFields())
    }

    /** This refresh was superseded by another one. */
    fun superseded(transport: WorkingSetChannel) {
        attempt(transport, "superseded")
        finish(DiagnosticLevel.INFO, "superseded", linkedMapOf("transport" to transport.name))
    }

    /** The transport shed the request; the retry delay is logged in whole seconds. */
    fun shed(transport: WorkingSetChannel, retryAfter: Duration) {
        attempt(transport, "shed")
        finish(
            DiagnosticLevel.WARNING,
            "shed",
            linkedMapOf("transport" to transport.name, "retry_after" to "${retryAfter.inWholeSeconds}s") +
                heldFields(),
        )
    }

    fun failed(error: Throwable? = null) {
        // Only the class name is logged. A class with no simple name logs as "Throwable", and a
        // null error adds no field.
        val cause = error?.let { linkedMapOf("error" to (it::class.simpleName ?: "Throwable")) }.orEmpty()
        finish(DiagnosticLevel.WARNING, "failed", cause + heldFields())
    }

    private fun heldFields(): Map<String, String> =
        held()?.let { documentFields(it, prefix = "held_") }.orEmpty()

    private fun finish(level: DiagnosticLevel, outcome: String, fields: Map<String, String>) {
        logRefresh(
            level,
            outcome,
            forced,
            fields + ("attempts" to attempts.joinToString(",").ifEmpty { "none" }),
        )
    }
}
