/*
 * Wraps the backend's reply; a missing data field decodes to null.
 */
package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppStoreTransactionResponse(
    @SerialName("data")
    val data: AppStoreTransactionDto? = null,
)
