/*
 * Keeps the quota snapshot taken when a whitelist top-up starts and decides whether a later
 * reading shows the purchase arrived. It serializes with snake_case keys, and every field defaults
 * to zero. [creditedBy] compares one reading against this snapshot and holds no state of its own.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.data.whitelist.WhitelistQuotaSource

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The witness's baseline for the whitelist top-up: the quota quantities
 * held when the attempt started. A purchase counts as arrived once a
 * later quota answer has grown past them (see [creditedBy]).
 */
@Serializable
internal data class WhitelistTopUpAttempt(
    /** Attempt start — [WebAttempt.startedAtEpochSeconds]. */
    @SerialName("started_at")
    override val startedAtEpochSeconds: Long = 0L,
    /** The watched quantities: pack balance, and the in-window remainder
     *  within the *same* aligned window (see [creditedBy]). */
    @SerialName("pack_balance")
    val packBalanceBytes: Long = 0L,
    @SerialName("window_remaining")
    val windowRemainingBytes: Long = 0L,
    @SerialName("resets_at")
    val resetsAtEpochSeconds: Long = 0L,
) : WebAttempt {

    /**
     * True when [quota] is an answer grown past this baseline:
     * strictly more pack balance, or strictly more in-window remaining
     * under the same aligned window (the `resets_at` guard keeps a
     * window reset from counting as growth).
     */
    fun creditedBy(quota: WhitelistQuota?): Boolean {
        // A null quota returns false, and so does any reading whose source is not ANSWER.
        val answer = quota?.takeIf { it.source == WhitelistQuotaSource.ANSWER } ?: return false
        // With a baseline of pack 100, window 50 and reset 1000, an answer of pack 100, window 80
        // and reset 1000 is true. The same answer with reset 2000 is false.
        return answer.packBalanceBytes > packBalanceBytes ||
            (answer.resetsAtEpochSeconds == resetsAtEpochSeconds &&
                answer.windowRemainingBytes > windowRemainingBytes)
    }
}
