package com.brivofen.data.billing.googleplay

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlin.time.Clock

/** Outcomes of a purchase attempt. */
internal const val ATTEMPT_ACTIVATED = "ACTIVATED"
internal const val ATTEMPT_PROCESSING = "PROCESSING"
internal const val ATTEMPT_FAILED = "FAILED"
internal const val ATTEMPT_CANCELED = "CANCELED"
internal const val ATTEMPT_OVERTAKEN = "OVERTAKEN"

/**
 * Records a submission's outcome. Field values are wire vocabulary (enum names,
 * base-plan ids) — never the token, order/purchase ids, or account data.
 */
internal fun journalSubmission(source: TokenSource, answer: PurchaseAnswer, attempts: Int) {
    // Only an accepted answer carries a view, so other answers log no state or base plan.
    val accepted = answer as? PurchaseAnswer.Accepted
    val view = accepted?.view
    val basePlan = view?.basePlanId.orEmpty()
    val fields = buildMap {
        put(FIELD_SOURCE, source.name)
        put(FIELD_OUTCOME, outcomeOf(answer))
        view?.let { put(FIELD_STATE, it.state.name) }
        if (basePlan.isNotEmpty()) put(FIELD_BASE_PLAN, basePlan)
        if (answer is PurchaseAnswer.Failed) put(FIELD_RESPONSE, answer.response)
        // The attempt count is recorded only when positive.
        if (attempts > 0) put(FIELD_ATTEMPT, attempts.toString())
    }
    // Only an entitled acceptance logs at INFO; every other answer, including an acceptance
    // without access, logs as a warning.
    val level = if (view?.entitled == true) DiagnosticLevel.INFO else DiagnosticLevel.WARNING
    DiagnosticLog.log(level, DiagnosticCategory.SUBSCRIPTION, MESSAGE_PURCHASE, fields)
}

/** Records a purchase attempt's outcome and its optional reason. */
internal fun journalAttempt(outcome: String, reason: String? = null) {
    val fields = buildMap {
        put(FIELD_OUTCOME, outcome)
        reason?.let { put(FIELD_REASON, it) }
    }
    // Activation and cancellation are normal endings; processing, failed and overtaken attempts
    // log as warnings.
    val level = if (outcome == ATTEMPT_ACTIVATED || outcome == ATTEMPT_CANCELED) {
        DiagnosticLevel.INFO
    } else {
        DiagnosticLevel.WARNING
    }
    DiagnosticLog.log(level, DiagnosticCategory.SUBSCRIPTION, MESSAGE_ATTEMPT, fields)
}

/**
 * A platform failure in the purchase flow: one line with the error's type only,
 * never its message.
 */
internal fun warnPlay(message: String, error: Throwable) {
    // The class name is null for an anonymous class, and the line then shows "null".
    println("W/GooglePlayPurchases: $message (${error::class.simpleName})")
}

/** Now, as whole epoch seconds. */
internal fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds

private const val MESSAGE_PURCHASE = "Google Play purchase"
private const val MESSAGE_ATTEMPT = "Google Play purchase attempt"
private const val FIELD_SOURCE = "source"
private const val FIELD_OUTCOME = "outcome"
private const val FIELD_STATE = "state"
private const val FIELD_BASE_PLAN = "base_plan"
private const val FIELD_RESPONSE = "response"
private const val FIELD_ATTEMPT = "attempt"
private const val FIELD_REASON = "reason"

/**
 * This has no else branch, so a new answer type must be mapped here before the code compiles.
 */
private fun outcomeOf(answer: PurchaseAnswer): String = when (answer) {
    is PurchaseAnswer.Accepted -> if (answer.view.entitled) "ACCEPTED" else "ACCEPTED_NO_ACCESS"
    PurchaseAnswer.Disabled -> "DISABLED"
    PurchaseAnswer.OtherAccount -> "OTHER_ACCOUNT"
    PurchaseAnswer.TokenInvalid -> "TOKEN_INVALID"
    PurchaseAnswer.UnknownProduct -> "UNKNOWN_PRODUCT"
    is PurchaseAnswer.RetryLater -> "RETRY_LATER"
    is PurchaseAnswer.RateLimited -> "RATE_LIMITED"
    is PurchaseAnswer.Failed -> "FAILED"
}
