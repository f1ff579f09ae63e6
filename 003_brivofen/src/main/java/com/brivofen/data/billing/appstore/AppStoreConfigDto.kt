/*
 * Models the app-store billing config decoded by kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.brivofen.data.billing.appstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so absent keys decode to false, empty strings, an empty list or
 * null rather than failing.
 */
@Serializable
data class AppStoreConfigDto(
    val enabled: Boolean = false,
    @SerialName("bundle_id") val bundleId: String = "",
    @SerialName("app_account_token") val appAccountToken: String = "",
    val products: List<AppStoreProductDto> = emptyList(),
    @SerialName("manage_url") val manageUrl: String = "",
    // Kept as an opaque JsonElement.
    @SerialName("web_checkout") val webCheckout: JsonElement? = null,
)
