/*
 * Holds one App Store purchase: its transaction identifiers, the product bought, the signed
 * transaction token, and flags for verification, auto-renewal and revocation.
 */
package com.brivofen.data.billing.appstore

/**
 * Equality, hashing and copy still cover all seven fields, including the signed token.
 */
data class AppStoreTransaction(
    val transactionId: String,
    val originalTransactionId: String,
    val productId: String,
    val signedTransaction: String,
    val verified: Boolean,
    val autoRenewable: Boolean,
    val revoked: Boolean,
) {
    // The signed transaction token is left out of the string form.
    override fun toString(): String =
        "AppStoreTransaction(transactionId=$transactionId, originalTransactionId=$originalTransactionId, " +
            "productId=$productId, verified=$verified, autoRenewable=$autoRenewable, revoked=$revoked)"
}
