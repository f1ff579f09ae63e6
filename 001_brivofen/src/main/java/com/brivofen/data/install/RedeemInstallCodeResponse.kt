/*
 * Response envelope whose data field is nullable and has no default.
 */
package com.brivofen.data.install

import kotlinx.serialization.Serializable

@Serializable
data class RedeemInstallCodeResponse(
    val data: RedeemInstallCodeData?,
)
