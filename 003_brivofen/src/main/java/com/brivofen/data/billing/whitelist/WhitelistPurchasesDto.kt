package com.brivofen.data.billing.whitelist

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Полезная нагрузка [WhitelistPurchasesResponse]. */
@Serializable
data class WhitelistPurchasesDto(
    val purchases: JsonElement? = null,
)
