package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One watched purchase token, tied to the key and account epoch it was started for.
 */
internal class TokenWatch(val epoch: Int, private val key: String, private val accountEpoch: Int) {
    /** The billing error reported for this watch, or null while none is known. */
    val verdict = MutableStateFlow<AppError.Billing?>(null)

    /**
     * `true` when this watch was started for the same key and the same account epoch.
     */
    fun covers(key: String, accountEpoch: Int): Boolean =
        key == this.key && accountEpoch == this.accountEpoch
}
