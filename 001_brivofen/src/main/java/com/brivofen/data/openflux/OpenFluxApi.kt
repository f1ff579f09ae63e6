/*
 * Wraps one HttpClient for the OpenFlux endpoints under baseUrl: it lists nodes, and it reads,
 * ensures, rotates and releases the channel. Each method returns the raw HttpResponse without
 * checking status or decoding the body, so callers handle both.
 */
package com.brivofen.data.openflux

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OpenFluxApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun nodes(): HttpResponse =
        client.get(baseUrl.endpoint("api/v1/openflux/nodes"))

    suspend fun channel(): HttpResponse =
        client.get(baseUrl.endpoint("api/v1/openflux/channel"))

    /**
     * Uses the same path as channel() and release(); only the HTTP method differs, and the request
     * goes as a JSON body.
     */
    suspend fun ensureChannel(request: OpenFluxEnsureRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/openflux/channel")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun rotate(request: OpenFluxRotateRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/openflux/channel/rotate")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    /**
     * Sends DELETE to the path that ensureChannel posts to, with no body.
     */
    suspend fun release(): HttpResponse =
        client.delete(baseUrl.endpoint("api/v1/openflux/channel"))
}
