/*
 * Describes a user account record decoded from JSON by kotlinx.serialization, mapping snake_case
 * keys onto Kotlin properties.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode to 0 or null instead of
 * failing.
 */
@Serializable
data class MeData(
    @SerialName("user_id") val userId: Int = 0,
    val email: String? = null,
    @SerialName("auth_provider") val authProvider: String? = null,
    @SerialName("subscription_tier") val subscriptionTier: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_login") val lastLogin: String? = null,
    @SerialName("account_number_last4") val accountNumberLast4: String? = null,
    @SerialName("session_type") val sessionType: String? = null
)
