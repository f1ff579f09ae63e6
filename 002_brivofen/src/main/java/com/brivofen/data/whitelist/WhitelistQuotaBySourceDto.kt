/*
 * Holds two Long figures, xray and openflux, each zero when absent from decoded input.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.Serializable

@Serializable
data class WhitelistQuotaBySourceDto(
    val xray: Long = 0,
    val openflux: Long = 0,
)
