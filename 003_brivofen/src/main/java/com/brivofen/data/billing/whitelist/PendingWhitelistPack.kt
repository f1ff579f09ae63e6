/*
 * Holds one whitelist pack purchase record as a serializable value, with epoch-second timestamps
 * and nullable payment and issue fields.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class PendingWhitelistPack(
    val packId: String = "",
    val idempotencyKey: String = "",
    val kind: String = "",
    val bytes: Long = 0,
    val buyerEmail: String? = null,
    val provider: String? = null,
    val paymentMethod: String? = null,
    val invoiceId: String? = null,
    val paymentUrl: String? = null,
    val createdAtEpochSeconds: Long = 0,
    val issuedAtEpochSeconds: Long? = null,
)
