package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user block of a token exchange; email may be absent.
 */
@Serializable
data class UserData(
    @SerialName("user_id") val userId: Long,
    val email: String? = null,
)
