/*
 * Turns App Store purchase events into structured diagnostic entries in the SUBSCRIPTION category:
 * verification answers, failed StoreKit steps, the chosen purchase channel and web checkout steps.
 * Each journal function builds a string-keyed field map from the private keys below and hands it,
 * with a fixed message, to DiagnosticLog.log. Only journalTransaction picks its level from the
 * data, and it uses outcomeOf to turn the answer into a stable word. warnAppStore prints to
 * standard output instead, and appStoreNowEpochSeconds reads the system clock.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlin.time.Clock

/** Record an App Store transaction verification and the answer it got back
 *  (diagnostics). `transaction` may be null when there is none to describe.
 *
 *  A verification that granted access is INFO; every other answer is a
 *  WARNING. The answer is recorded as a readable word, not a status number. */
fun journalTransaction(
    source: TransactionSource,
    transaction: AppStoreTransaction?,
    answer: TransactionAnswer,
    attempts: Int,
) {
    // Only an Accepted answer carries a server view, so for every other answer view is null, the
    // level falls to WARNING and no state or environment is written. For example, Accepted with
    // entitled=false logs a WARNING with outcome ACCEPTED_NO_ACCESS.
    val view = (answer as? TransactionAnswer.Accepted)?.view
    DiagnosticLog.log(
        level = if (view?.entitled == true) DiagnosticLevel.INFO else DiagnosticLevel.WARNING,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = MESSAGE_TRANSACTION,
        fields = buildMap {
            put(FIELD_SOURCE, source.name)
            put(FIELD_OUTCOME, outcomeOf(answer))
            if (view != null) {
                put(FIELD_STATE, view.state.name)
                // An empty environment is left out rather than logged as an empty value.
                if (view.environment.isNotEmpty()) put(FIELD_ENVIRONMENT, view.environment)
            }
            // Prefer the product the server answered for, then the transaction's own.
            (view?.productId?.takeIf { it.isNotEmpty() }
                ?: transaction?.productId?.takeIf { it.isNotEmpty() })
                ?.let { put(FIELD_PRODUCT, it) }
            // Written as "true" or "false" whenever a transaction is given, even when the answer
            // is a failure.
            if (transaction != null) put(FIELD_VERIFIED, transaction.verified.toString())
            // The server's own response text for a failure.
            if (answer is TransactionAnswer.Failed) put(FIELD_RESPONSE, answer.response)
            // Zero or negative counts are left out, so attempts=2 logs attempt "2" and attempts=0
            // logs no attempt key.
            if (attempts > 0) put(FIELD_ATTEMPT, attempts.toString())
        },
    )
}

/** Record a StoreKit step of the purchase flow that went wrong.
 *
 *  `step` names the StoreKit call and `outcome` what came of it; `extra`
 *  adds any further fields. */
fun journalStoreKit(
    step: String,
    outcome: String,
    product: String? = null,
    extra: Map<String, String> = emptyMap(),
) {
    DiagnosticLog.log(
        level = DiagnosticLevel.WARNING,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = MESSAGE_STOREKIT,
        fields = buildMap {
            put(FIELD_STEP, step)
            put(FIELD_OUTCOME, outcome)
            product?.let { put(FIELD_PRODUCT, it) }
            // putAll runs last, so an extra entry keyed step, outcome or product replaces the
            // value put before it.
            putAll(extra)
        },
    )
}

/** Record which way an App Store purchase went, and the reason behind a web
 *  checkout route when there is one. Logged at INFO: it is not an error. */
fun journalPurchaseChannel(channel: PurchaseChannel, reason: AppStoreWebCheckoutReason?) {
    DiagnosticLog.log(
        level = DiagnosticLevel.INFO,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = MESSAGE_CHANNEL,
        fields = buildMap {
            put(FIELD_CHANNEL, channel.name)
            // A null reason leaves the key out; otherwise its journalName is recorded.
            reason?.let { put(FIELD_REASON, it.journalName) }
        },
    )
}

/** Record one step of a purchase that left the App Store for the website.
 *
 *  `kind` names what was being bought, so subscription and whitelist-traffic
 *  checkouts can be told apart in the report. */
fun journalWebCheckout(kind: WebCheckoutKind, step: String, outcome: String) {
    DiagnosticLog.log(
        level = DiagnosticLevel.INFO,
        category = DiagnosticCategory.SUBSCRIPTION,
        message = when (kind) {
            // The message, not a field, tells subscription checkouts from whitelist-traffic
            // top-ups; both record only step and outcome.
            WebCheckoutKind.SUBSCRIPTION -> MESSAGE_WEB_CHECKOUT
            WebCheckoutKind.WHITELIST_TRAFFIC -> MESSAGE_WEB_TOP_UP
        },
        fields = mapOf(FIELD_STEP to step, FIELD_OUTCOME to outcome),
    )
}

/** Print an App Store warning with the error's class name to standard output
 *  only; it is not written to the diagnostic log. */
internal fun warnAppStore(message: String, error: Throwable) {
    // Only the error's simple class name is printed, not its message or stack trace.
    println("W${'/'}AppStorePurchases: $message (${error::class.simpleName})")
}

/** Current time in seconds since the epoch. */
fun appStoreNowEpochSeconds(): Long =
    Clock.System.now().epochSeconds

/**
 * The when has no else branch, so every TransactionAnswer case must map to a word here, and a new
 * case fails to compile until one is added.
 */
private fun outcomeOf(answer: TransactionAnswer): String = when (answer) {
    is TransactionAnswer.Accepted ->
        if (answer.view.entitled) "ACCEPTED" else "ACCEPTED_NO_ACCESS"

    TransactionAnswer.Disabled -> "DISABLED"
    TransactionAnswer.OtherAccount -> "OTHER_ACCOUNT"
    TransactionAnswer.Invalid -> "TRANSACTION_INVALID"
    TransactionAnswer.UnknownProduct -> "UNKNOWN_PRODUCT"
    is TransactionAnswer.RetryLater -> "RETRY_LATER"
    is TransactionAnswer.RateLimited -> "RATE_LIMITED"
    is TransactionAnswer.Failed -> "FAILED"
}

/** Journal messages and field keys. */
private const val MESSAGE_TRANSACTION = "App Store transaction"
private const val MESSAGE_STOREKIT = "App Store StoreKit"
private const val MESSAGE_CHANNEL = "Purchase channel"
private const val MESSAGE_WEB_CHECKOUT = "App Store web checkout"
private const val MESSAGE_WEB_TOP_UP = "App Store web top-up"

/**
 * Several keys are shared across messages, so outcome and product can be searched together in a
 * report.
 */
private const val FIELD_SOURCE = "source"
private const val FIELD_OUTCOME = "outcome"
private const val FIELD_STATE = "state"
private const val FIELD_PRODUCT = "product"
private const val FIELD_ENVIRONMENT = "environment"
private const val FIELD_VERIFIED = "verified"
private const val FIELD_RESPONSE = "response"
private const val FIELD_ATTEMPT = "attempt"
private const val FIELD_STEP = "step"
private const val FIELD_CHANNEL = "channel"
private const val FIELD_REASON = "reason"
