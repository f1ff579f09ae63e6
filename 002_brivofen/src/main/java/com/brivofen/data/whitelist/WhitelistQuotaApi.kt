/*
 * Sends the whitelist quota GET through the injected client, aiming it at a path under the
 * configured base URL.
 */
package com.brivofen.data.whitelist

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

/**
 * The HTTP holder for the whitelist quota probe.
 */
internal class WhitelistQuotaApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Status and body are not checked here; the caller reads both.
     */
    suspend fun quota(): HttpResponse = client.get(endpoint(baseUrl, "api/v1/whitelist/quota"))
}
