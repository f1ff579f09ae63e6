package com.brivofen.data.billing.appstore

import kotlinx.serialization.Serializable

/**
 * Stored App Store transaction: the signed transaction together with its retry state.
 */
@Serializable
data class StoredAppStoreTransaction(
    val transactionId: String = "",
    val signedTransaction: String = "",
    val firstSeenEpochSeconds: Long = 0L,
    val attempts: Int = 0,
    val nextAttemptEpochSeconds: Long = 0L,
) {
    // The signed transaction is left out so it never ends up in logs.
    override fun toString(): String =
        "StoredAppStoreTransaction(transactionId=$transactionId, firstSeenEpochSeconds=$firstSeenEpochSeconds, " +
            "attempts=$attempts, nextAttemptEpochSeconds=$nextAttemptEpochSeconds)"
}
