package com.brivofen.data.auth

import kotlinx.serialization.Serializable

/**
 * Envelope of `api/v1/auth/me`; a reply without data still decodes.
 */
@Serializable
data class MeApiResponse(val data: MeData? = null)
