/*
 * Sends account creation and login requests as JSON POSTs through the given Ktor client, each to
 * an auth path resolved against the base URL.
 */
package com.brivofen.data.auth

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AccountAuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Returns the raw response without checking its status, so status handling and body decoding
     * are left to the caller.
     */
    suspend fun createAccount(body: AccountCreateRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/account")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    suspend fun login(body: AccountLoginRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/account/login")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
