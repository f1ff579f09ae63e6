/*
 * Picks a send rule for each transaction report: a remembered confirmation allows any sending,
 * otherwise the transaction's source decides.
 */
package com.brivofen.data.billing.appstore

internal val TransactionSource.repeatsByItself: Boolean
    get() = this == TransactionSource.UNFINISHED || this == TransactionSource.RESEND

/**
 * A remembered confirmation decides first; otherwise a transaction the system
 * repeats on its own is sent when due, and any other only from storage.
 */
internal fun reportRule(
    source: TransactionSource,
    remembered: RememberedTransaction?,
): SendRule = when {
    // The confirmation check comes first, so even an unfinished or resent transaction gets ANY
    // once confirmed.
    remembered == RememberedTransaction.CONFIRMED -> SendRule.ANY
    source.repeatsByItself -> SendRule.DUE
    else -> SendRule.STORED
}
