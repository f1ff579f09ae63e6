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
    suspend fun packs(): HttpResponse = client.get(baseUrl.endpoint(PACKS_PATH))

    /**
     * Sends the request as a JSON POST.
     */
    suspend fun checkout(
        body: WhitelistCheckoutRequest,
        idempotencyKey: String
    ): HttpResponse = client.post(baseUrl.endpoint(CHECKOUT_PATH)) {
        // The same key should be resent when retrying one checkout, so the server can treat the
        // retries as one purchase.
        header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    suspend fun purchases(): HttpResponse = client.get(baseUrl.endpoint(PURCHASES_PATH))
}

/** Path of the whitelist pack lineup. */
private const val PACKS_PATH = "api/v1/billing/whitelist/packs"

/** Path of the whitelist pack checkout. */
private const val CHECKOUT_PATH = "api/v1/billing/whitelist/checkout"

/** Path of the caller's whitelist pack purchases. */
private const val PURCHASES_PATH = "api/v1/billing/whitelist/purchases"

/** Header carrying the idempotency key of a checkout. */
private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
