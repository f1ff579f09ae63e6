package com.brivofen.data.billing.whitelist

import kotlinx.serialization.Serializable

/**
 * Ответ с покупками whitelist.
 *
 * Поле [WhitelistPurchasesDto.purchases] хранится как произвольный JSON-элемент.
 */
@Serializable
data class WhitelistPurchasesResponse(
    val data: WhitelistPurchasesDto? = null,
)
