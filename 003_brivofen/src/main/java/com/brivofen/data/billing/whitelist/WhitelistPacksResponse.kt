/*
 * Wraps the packs payload found under a "data" key, leaving data null when that key is absent.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WhitelistPacksResponse(
    @SerialName("data") val data: WhitelistPacksDto? = null,
)
