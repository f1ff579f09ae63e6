/*
 * Missing fields decode to disabled, ineligible and no packs, and packs stays raw JSON.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WhitelistPacksDto(
    val enabled: Boolean = false,
    val eligible: Boolean = false,
    val packs: JsonElement? = null,
)
