package com.brivofen.data.billing.googleplay

/**
 * Raspunsul serverului pentru un token trimis spre validare.
 * [retryAfterSeconds] e setat doar de [RetryLater] si [RateLimited].
 */
internal sealed interface PurchaseAnswer {
    /**
     * Defaults to null for every answer; only RetryLater and RateLimited override it, and even
     * they may carry null, so callers must handle a missing delay.
     */
    val retryAfterSeconds: Long? get() = null
    /** Cumpararea a fost acceptata. */
    data class Accepted(val view: PlayPurchaseView) : PurchaseAnswer
    /** Cumpararea apartine altui cont. */
    data object OtherAccount : PurchaseAnswer
    /** Produsul nu e cunoscut. */
    data object UnknownProduct : PurchaseAnswer
    /** Token-ul nu e valid. */
    data object TokenInvalid : PurchaseAnswer
    /** Validarea e dezactivata. */
    data object Disabled : PurchaseAnswer
    /** Se poate incerca din nou mai tarziu. */
    data class RetryLater(override val retryAfterSeconds: Long?) : PurchaseAnswer
    /** Prea multe cereri. */
    data class RateLimited(override val retryAfterSeconds: Long?) : PurchaseAnswer
    /** Orice alt raspuns. */
    data class Failed(val response: String) : PurchaseAnswer
}
