/*
 * Requests the whitelist quota with Ktor and returns the raw HttpResponse, leaving status checks
 * and decoding to the caller.
 */
package com.brivofen.data.whitelist

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse

// Query parameter that asks for a refreshed quota.
private const val REFRESH_PARAM = "refresh"

private const val REFRESH_VALUE = "1"

internal class WhitelistQuotaApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun quota(refresh: Boolean): HttpResponse =
        client.get(baseUrl.endpoint("api/v1/whitelist/quota")) {
            // The parameter is added only when refresh is true; otherwise the request carries no
            // query string.
            if (refresh) parameter(REFRESH_PARAM, REFRESH_VALUE)
        }
}
