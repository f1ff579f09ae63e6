/*
 * Serializable user record whose only field, read from user_id, defaults to null when absent.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountAuthUserData(
    @SerialName("user_id") val userId: Long? = null
)
