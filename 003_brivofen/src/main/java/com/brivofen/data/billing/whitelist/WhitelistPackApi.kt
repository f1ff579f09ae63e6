/*
 * Wraps the whitelist billing HTTP endpoints, resolving each path against baseUrl. Raw
 * HttpResponse objects come back, so callers check the status and decode the body themselves.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class WhitelistPackApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun packs(): HttpResponse = client.get(baseUrl.endpoint("api/v1/billing/whitelist/packs"))

    /**
     * Sends the request as a JSON POST.
     */
    suspend fun checkout(
        body: WhitelistCheckoutRequest,
        idempotencyKey: String
    ): HttpResponse = client.post(baseUrl.endpoint("api/v1/billing/whitelist/checkout")) {
        // The same key should be resent when retrying one checkout, so the server can treat the
        // retries as one purchase.
        header("Idempotency-Key", idempotencyKey)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    suspend fun purchases(): HttpResponse = client.get(baseUrl.endpoint("api/v1/billing/whitelist/purchases"))
}
