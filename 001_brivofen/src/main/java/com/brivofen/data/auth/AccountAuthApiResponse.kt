/*
 * Holds a decoded auth reply; missing fields default to failure without data.
 */
package com.brivofen.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthApiResponse(
    val success: Boolean = false,
    val data: AccountAuthData? = null,
)
