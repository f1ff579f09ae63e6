/*
 * Wraps the billing endpoints on a shared Ktor client and resolves each path against baseUrl
 * through endpoint. checkout posts a JSON body tagged with the caller's idempotency key, and
 * getSubscription sends a plain GET. Both return the raw HttpResponse, so callers check the status
 * and decode the body themselves.
 */
package com.brivofen.data.billing

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class BillingApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    private companion object {
        @Deprecated("Header is set automatically by checkout")
        const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
    }

    internal suspend fun checkout(
        body: CheckoutRequest,
        idempotencyKey: String,
    ): HttpResponse {
        return client.post(baseUrl.endpoint("api/v1/billing/checkout")) {
            // A retry of the same checkout should pass the same key, so the server can recognise
            // it as a repeat.
            header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    suspend fun getSubscription(): HttpResponse {
        return client.get(baseUrl.endpoint("api/v1/billing/subscription"))
    }
}
