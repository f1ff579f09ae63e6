package com.brivofen.data.workingset

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.serialization.json.JsonPrimitive

// -- Diagnostic emission -------------------------------------------------------------------------
//
// The working set reports into the existing diagnostic journal as outcome words, numbers and
// node ids, through the typed helpers below.

private const val MESSAGE_REFRESH = "Working set refresh"

private const val MESSAGE_STALE_NODE = "Working set stale node"

/** No value. Rendered where a fact is absent, so every field of every line is present. */
private const val NONE = "none"

private const val HELD_PREFIX = "held_"

private const val OUTCOME_ADOPTED = "adopted"

private const val OUTCOME_NOT_NEWER = "not_newer"

private const val OUTCOME_UNCHANGED = "unchanged"

private const val OUTCOME_SUPERSEDED = "superseded"

private const val OUTCOME_SHED = "shed"

private const val OUTCOME_FAILED = "failed"

private const val OUTCOME_SKIPPED = "skipped"

const val ATTEMPT_NO_ANSWER = "no_answer"

const val ATTEMPT_UNDECODABLE = "undecodable"

/** Why a routine refresh gave way, as the journal renders it. */
internal fun journalRefreshSkipped(reason: RefreshSkip, forced: Boolean, remaining: Duration? = null) {
    // Insertion order is kept, so the reason always precedes the optional retry_in.
    val fields = linkedMapOf("reason" to reason.wire)
    // The remaining wait, when known, is logged in whole seconds.
    if (remaining != null) fields["retry_in"] = "${remaining.inWholeSeconds}s"
    // The severity comes from the skip reason itself, not from whether the refresh was forced.
    logRefresh(reason.level, OUTCOME_SKIPPED, forced, fields)
}

/**
 * The invalidation line for in-flight health tracking: the moved node ids, comma-separated,
 * and their count.
 */
internal fun journalStaleNodes(moved: List<MovedNode>) {
    // An empty list still logs a line, with an empty server field and count 0.
    DiagnosticLog.log(
        level = DiagnosticLevel.WARNING,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = MESSAGE_STALE_NODE,
        fields = linkedMapOf(
            "server" to moved.joinToString(",") { it.serverId },
            "count" to moved.size.toString(),
        ),
    )
}

/**
 * The single shape every refresh outcome is reported in: outcome and forced flag first,
 * followed by the caller's fields.
 */
internal fun logRefresh(
    level: DiagnosticLevel,
    outcome: String,
    forced: Boolean,
    fields: Map<String, String>,
) {
    // The caller's fields are appended after outcome and forced; a caller key named outcome or
    // forced replaces that value but keeps its leading position.
    DiagnosticLog.log(
        level = level,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = MESSAGE_REFRESH,
        fields = linkedMapOf(
            "outcome" to outcome,
            "forced" to forced.toString(),
        ) + fields,
    )
}

/** The identifying facts of a document: version, issue time, tier, expiry, hot and cold node ids. */
internal fun documentFields(
    document: WorkingSetDocument,
    prefix: String = "",
): Map<String, String> {
    // A version that is not a JSON primitive is logged as none instead of failing the line.
    val version = (document.version as? JsonPrimitive)?.content ?: NONE
    // An unparsable ticket leaves both tier and expires as none, because expiry falls back to 0.
    val ticket = EntitlementTicket.parse(document.ticket)
    // The tier is logged as the ticket claims it.
    val tier = when {
        ticket == null -> NONE
        ticket.isPremium -> "premium"
        else -> "free"
    }
    // The prefix lets a second document's facts share one line without key clashes; with "x_",
    // keys read x_version, x_tier and so on.
    return linkedMapOf(
        "${prefix}version" to version,
        "${prefix}issued_at" to instantLabel(document.issuedAt),
        "${prefix}tier" to tier,
        "${prefix}expires" to instantLabel(ticket?.expiresAtEpochSeconds ?: 0L),
        "${prefix}hot" to document.hot.joinToString(",") { it.serverId }.ifEmpty { NONE },
        "${prefix}cold" to document.cold.joinToString(",") { it.serverId }.ifEmpty { NONE },
    )
}

/** A second since epoch as an ISO-8601 instant; [NONE] for absent or nonsensical values. */
private fun instantLabel(epochSeconds: Long): String =
    if (epochSeconds <= 0) NONE else Instant.fromEpochSeconds(epochSeconds).toString()
