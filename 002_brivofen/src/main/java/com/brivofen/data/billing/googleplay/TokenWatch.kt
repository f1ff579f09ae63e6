package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Watches one token under one account epoch and holds the billing verdict
 * for it, if any.
 */
internal class TokenWatch(
    val epoch: Int,
    private val token: String,
    private val accountEpoch: Int,
) {
    /**
     * Null until a verdict is set.
     */
    val verdict: MutableStateFlow<AppError.Billing?> = MutableStateFlow(null)

    /**
     * Both the token and the account epoch must match, so the same token under another epoch is
     * not covered.
     */
    fun covers(token: String, accountEpoch: Int): Boolean = token == this.token && accountEpoch == this.accountEpoch
}
