/*
 * Login request body that sends the account number as account_number, with optional device info
 * defaulting to null.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountLoginRequest(
    @SerialName("account_number") val accountNumber: String,
    @SerialName("device_info") val deviceInfo: DeviceInfo? = null,
)
