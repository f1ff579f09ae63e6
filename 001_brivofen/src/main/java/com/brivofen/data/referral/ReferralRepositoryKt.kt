package com.brivofen.data.referral

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog

import kotlin.time.Clock
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** The load error a profile outcome carries, if any. */
internal val MeOutcome.loadError: ReferralLoadError?
    get() = when (this) {
        // Absent and Answered carry no error, and Shed always maps to RATE_LIMITED.
        MeOutcome.Absent -> null
        is MeOutcome.Failed -> error
        is MeOutcome.Shed -> ReferralLoadError.RATE_LIMITED
        is MeOutcome.Answered -> null
    }

/** A child of the caller's scope with a supervisor job, so one failing job never
 *  cancels its siblings. */
internal fun childScopeOf(parent: CoroutineScope): CoroutineScope {
    // The supervisor's parent is the caller's Job, so cancelling the caller still cancels this
    // scope. If the caller has no Job, the new scope has no parent.
    return CoroutineScope(
        context = parent.coroutineContext + SupervisorJob(parent = parent.coroutineContext[Job]),
    )
}

/**
 * A null mark counts as not pending, and a mark stops being pending once the clock reaches it.
 */
internal val TimeSource.Monotonic.ValueTimeMark?.isPending: Boolean
    get() = this != null && hasNotPassedNow()

internal fun warn(message: String, error: Throwable) {
    // Only the exception's class name is printed, never its message or stack trace.
    println("W/ReferralRepository: $message (${error::class.simpleName})")
}

/** Current wall-clock time in epoch seconds. */
internal fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds

/** Logs one repository event into the diagnostic log under the subscription category,
 *  with the event [message] and the scalar [fields]. */
internal fun journal(
    message: String,
    fields: Map<String, String>,
    level: DiagnosticLevel = DiagnosticLevel.INFO,
) = DiagnosticLog.log(level, DiagnosticCategory.SUBSCRIPTION, message, fields)

/** Records only the WHERE and WHAT of a claim: the entry point and the outcome, plus the
 *  reason for a non-Applied outcome. The code and any reward stay out. */
internal fun journalClaim(source: ReferralClaimSource, result: ReferralClaimResult) {
    // Applied is split by newlyAttributed, and only Refused and RetryLater carry a reason.
    val atom = when (result) {
        is ReferralClaimResult.Applied ->
            if (result.newlyAttributed) "APPLIED" to null else "APPLIED_BEFORE" to null

        is ReferralClaimResult.Refused -> "REFUSED" to result.reason.name
        is ReferralClaimResult.RetryLater -> "RETRY_LATER" to result.reason.name
    }
    val (outcome, reason) = atom
    val fields = buildMap {
        put(FIELD_SOURCE, source.wire)
        put(FIELD_OUTCOME, outcome)
        reason?.let { put(FIELD_REASON, it) }
    }
    journal(
        message = "Referral claim",
        fields = fields,
        level = if (result is ReferralClaimResult.RetryLater) DiagnosticLevel.WARNING else DiagnosticLevel.INFO,
    )
}

private const val FIELD_SOURCE = "source"

private const val FIELD_OUTCOME = "outcome"

private const val FIELD_REASON = "reason"

private const val FIELD_ATTEMPT = "attempt"
