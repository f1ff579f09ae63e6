package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a 409 from the code exchange: the email is already held by another sign-in method.
 */
@Serializable
data class LinkingRequiredResponse(
    val email: String,
    val provider: String,
    @SerialName("linking_token") val linkingToken: String,
    val message: String,
)
