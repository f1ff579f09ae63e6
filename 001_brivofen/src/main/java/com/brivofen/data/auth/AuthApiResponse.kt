/*
 * Because data defaults to null, a body without that field still decodes.
 */
package com.brivofen.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthApiResponse(val data: AuthResponseData? = null)
