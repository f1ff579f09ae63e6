/*
 * Turns purchase events into structured diagnostic log entries under the SUBSCRIPTION category. A
 * submission entry records the token source, an outcome label and optional fields: the state and
 * base plan of an accepted purchase, the response of a failed one and the attempt count. An
 * attempt entry records an outcome string and an optional reason. Severity is INFO for entitled
 * purchases and for the ACTIVATED or CANCELED outcomes, and WARNING otherwise.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlin.time.Clock

/**
 * Outcome values for journalAttempt, where only ACTIVATED and CANCELED log at INFO.
 */
internal const val ATTEMPT_ACTIVATED = "ACTIVATED"
internal const val ATTEMPT_PROCESSING = "PROCESSING"
internal const val ATTEMPT_FAILED = "FAILED"
internal const val ATTEMPT_CANCELED = "CANCELED"
internal const val ATTEMPT_OVERTAKEN = "OVERTAKEN"

private const val MESSAGE_PURCHASE = "Google Play purchase"
private const val MESSAGE_ATTEMPT = "Google Play purchase attempt"
private const val MESSAGE_APP_STORE_ATTEMPT = "App Store purchase attempt"

private const val FIELD_SOURCE = "source"
private const val FIELD_OUTCOME = "outcome"
private const val FIELD_STATE = "state"
private const val FIELD_BASE_PLAN = "base_plan"
private const val FIELD_RESPONSE = "response"
private const val FIELD_ATTEMPT = "attempt"
private const val FIELD_REASON = "reason"

internal fun journalSubmission(
    source: TokenSource,
    answer: PurchaseAnswer,
    attempts: Int,
) {
    // Only an Accepted answer carries a purchase view, so every other answer has no state or base
    // plan field and logs as WARNING.
    val accepted = answer as? PurchaseAnswer.Accepted
    val purchase = accepted?.view
    val basePlan = purchase?.basePlanId.orEmpty()
    val fields =
        buildMap<String, String> {
            put(FIELD_SOURCE, source.name)
            put(FIELD_OUTCOME, outcomeOf(answer))
            purchase?.let { put(FIELD_STATE, it.state.name) }
            if (basePlan.isNotEmpty()) put(FIELD_BASE_PLAN, basePlan)
            if (answer is PurchaseAnswer.Failed) put(FIELD_RESPONSE, answer.response)
            // A count of zero or less leaves out the attempt field.
            if (attempts > 0) put(FIELD_ATTEMPT, attempts.toString())
        }
    val severity =
        if (purchase?.entitled == true) {
            DiagnosticLevel.INFO
        } else {
            DiagnosticLevel.WARNING
        }
    DiagnosticLog.log(severity, DiagnosticCategory.SUBSCRIPTION, MESSAGE_PURCHASE, fields)
}

fun journalAttempt(
    provider: StoreProvider,
    outcome: String,
    reason: String? = null,
) {
    val fields =
        buildMap<String, String> {
            put(FIELD_OUTCOME, outcome)
            if (reason != null) put(FIELD_REASON, reason)
        }
    val quiet = outcome == ATTEMPT_ACTIVATED || outcome == ATTEMPT_CANCELED
    val severity =
        if (quiet) {
            DiagnosticLevel.INFO
        } else {
            DiagnosticLevel.WARNING
        }
    val message =
        if (provider == StoreProvider.APP_STORE) {
            MESSAGE_APP_STORE_ATTEMPT
        } else {
            MESSAGE_ATTEMPT
        }
    DiagnosticLog.log(severity, DiagnosticCategory.SUBSCRIPTION, message, fields)
}

fun warnPlay(
    message: String,
    error: Throwable,
) {
    // Writes to standard output rather than DiagnosticLog, and keeps only the exception's class
    // name, not its message.
    println("W/GooglePlayPurchases: $message (${error::class.simpleName})")
}

fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds

/**
 * The when has no else branch, so each new PurchaseAnswer variant needs its own label here.
 */
private fun outcomeOf(answer: PurchaseAnswer): String =
    when (answer) {
        is PurchaseAnswer.Accepted -> if (answer.view.entitled) "ACCEPTED" else "ACCEPTED_NO_ACCESS"
        PurchaseAnswer.Disabled -> "DISABLED"
        PurchaseAnswer.OtherAccount -> "OTHER_ACCOUNT"
        PurchaseAnswer.TokenInvalid -> "TOKEN_INVALID"
        PurchaseAnswer.UnknownProduct -> "UNKNOWN_PRODUCT"
        is PurchaseAnswer.RetryLater -> "RETRY_LATER"
        is PurchaseAnswer.RateLimited -> "RATE_LIMITED"
        is PurchaseAnswer.Failed -> "FAILED"
    }
