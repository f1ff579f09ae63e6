/*
 * Posts a limit-cleanup request as JSON to a path resolved against the base URL, and hands back
 * the response without inspecting its status.
 */
package com.brivofen.data.devices

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Client for `POST api/v1/devices/limit-cleanup`.
 */
class DevicesPublicApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /** Sends [body] as JSON and returns the raw response. */
    suspend fun limitCleanup(body: LimitCleanupRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/devices/limit-cleanup")) {
            // Marks the body as JSON so the client's content negotiation can choose a serializer
            // for the request object.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
