/*
 * Wraps the backend's auth endpoints as suspend calls on one shared Ktor client. Each call builds
 * its URL from baseUrl through endpoint and returns the raw HttpResponse without parsing it, so
 * callers must check the status and decode the body. Only exchangeCode and logout send a body,
 * which is their request object sent as JSON.
 */
package com.brivofen.data.auth

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Auth API on Ktor.
 */
class AuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * The JSON content type is declared before setBody so the request object is sent as JSON.
     */
    suspend fun exchangeCode(request: ExchangeCodeRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/exchange-code")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun getUserProfile(): HttpResponse =
        client.get(baseUrl.endpoint("api/v1/auth/me"))

    suspend fun createWebSessionToken(): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/web/session-token"))

    suspend fun deleteAccount(): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/delete-account"))

    suspend fun logout(request: LogoutRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/auth/logout")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
}
