/*
 * Serializable account payload; all three fields default to null, so each may be missing when
 * decoded.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthData(
    @SerialName("account_number") val accountNumber: String? = null,
    val user: AccountAuthUserData? = null,
    val tokens: TokenPair? = null
)
