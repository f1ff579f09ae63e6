/*
 * Wraps three authenticated-side HTTP calls on the install-codes path: POST a JSON request to
 * create a code, GET the active list, and DELETE one code by id. Every method returns the raw
 * HttpResponse, so callers check status and decode bodies.
 */
package com.brivofen.data.install

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class InstallCodesApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun create(body: CreateInstallCodeRequest): HttpResponse = client.post(
        baseUrl.endpoint("api/v1/devices/install-codes")
    ) {
        // The JSON content type tells Ktor how setBody should encode the request object.
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    suspend fun listActive(): HttpResponse = client.get(
        baseUrl.endpoint("api/v1/devices/install-codes")
    )

    /**
     * The id becomes the last path segment, so id 42 targets install-codes/42.
     */
    suspend fun revoke(id: String): HttpResponse = client.delete(
        baseUrl.endpoint("api/v1/devices/install-codes/$id")
    )
}
