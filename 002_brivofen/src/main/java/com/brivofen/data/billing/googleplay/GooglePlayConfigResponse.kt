package com.brivofen.data.billing.googleplay

import kotlinx.serialization.Serializable

/**
 * API wrapper of the form `{ "data": <config|null> }`.
 */
@Serializable
data class GooglePlayConfigResponse(val data: GooglePlayConfigDto? = null)
