/*
 * Serializable payload with one required reason string, so decoding fails when that field is
 * absent.
 */
package com.brivofen.data.openflux

import kotlinx.serialization.Serializable

@Serializable
data class OpenFluxRotateRequest(
    val reason: String
)
