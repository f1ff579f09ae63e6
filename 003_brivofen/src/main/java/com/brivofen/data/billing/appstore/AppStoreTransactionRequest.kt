package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed transaction sent to the backend. */
@Serializable
data class AppStoreTransactionRequest(
    @SerialName("signed_transaction")
    val signedTransaction: String,
) {
    // Keeps the signed transaction out of anything that prints the request.
    override fun toString(): String = "AppStoreTransactionRequest(signedTransaction=<redacted>)"
}
