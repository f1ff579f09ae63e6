/*
 * Sends account creation and login requests as JSON POSTs to paths joined onto the base URL by
 * endpoint, returning the raw HttpResponse so callers check status and decode bodies themselves.
 */
package com.brivofen.data.auth

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AccountAuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun createAccount(
        body: AccountCreateRequest,
        idempotencyKey: String,
    ): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/account")) {
            contentType(ContentType.Application.Json)
            // Only account creation sends the caller's idempotency key; login carries no such
            // header.
            header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }

    suspend fun login(body: AccountLoginRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/account/login")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
