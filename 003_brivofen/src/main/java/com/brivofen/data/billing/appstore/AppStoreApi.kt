/*
 * Builds the HTTP calls to the App Store billing backend. currentHints reads the storefront and
 * time zone through the optional regionHints, and getConfig sends them as headers on a GET of the
 * config path. submitTransaction posts a signed transaction as a JSON body. Both URLs join the
 * same base URL with a fixed path through endpoint.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private const val CONFIG_PATH = "api/v1/billing/app-store/config"
private const val TRANSACTIONS_PATH = "api/v1/billing/app-store/transactions"
private const val HEADER_STOREFRONT = "X-App-Storefront"
private const val HEADER_TIME_ZONE = "X-Device-Time-Zone"

/**
 * regionHints may be null; currentHints then passes null to both parameter helpers.
 */
class AppStoreApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val regionHints: AppStoreRegionHints?,
) {
    /**
     * The StoreKit storefront and the device time zone, passed as headers on the config GET.
     * Either is omitted when the device has no value.
     */
    internal suspend fun currentHints(): AppStoreConfigHints = AppStoreConfigHints(
        storefront = storefrontParameterOf(regionHints?.storefrontCountryCode()),
        timeZone = timeZoneParameterOf(regionHints?.timeZoneIdentifier()),
    )

    internal suspend fun getConfig(hints: AppStoreConfigHints): HttpResponse =
        client.get(baseUrl.endpoint(CONFIG_PATH)) {
            // A null hint adds no header at all, so a missing device value is never sent as an
            // empty header.
            hints.storefront?.let { header(HEADER_STOREFRONT, it) }
            hints.timeZone?.let { header(HEADER_TIME_ZONE, it) }
        }

    suspend fun submitTransaction(signedTransaction: String): HttpResponse =
        client.post(baseUrl.endpoint(TRANSACTIONS_PATH)) {
            contentType(ContentType.Application.Json)
            setBody(AppStoreTransactionRequest(signedTransaction))
        }
}
