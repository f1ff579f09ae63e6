package com.brivofen.data.billing.googleplay

/**
 * The result of settling one token and the attempts it took.
 */
internal data class TokenSettlement(
    /** Whether the token was confirmed for the first time. */
    val newlyConfirmed: Boolean,
    /** Number of attempts made. */
    val attempts: Int,
)
