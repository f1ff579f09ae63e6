/*
 * Posts device-authorization requests as JSON to two fixed paths under one base URL: one mints a
 * code, the other polls for a token, and callers handle status and decoding.
 */
package com.brivofen.data.deviceauth

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Ktor wrapper for the auth/device endpoints.
 * Returns the raw response without reading the body.
 */
class DeviceAuthApi internal constructor(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun mintCode(body: DeviceAuthCodeRequest): HttpResponse =
        client.post {
            url(baseUrl.endpoint("api/v1/auth/device/code"))
            // The JSON content type tells any installed content negotiation how to serialize the
            // request object passed to setBody.
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    suspend fun pollToken(body: DeviceAuthTokenRequest): HttpResponse =
        client.post {
            url(baseUrl.endpoint("api/v1/auth/device/token"))
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
