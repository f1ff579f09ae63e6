package com.brivofen.data.push

import com.brivofen.data.network.ktor.endpoint

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The two push endpoints:
 * `PUT api/v1/notifications/registration` (register/update) and
 * `DELETE api/v1/notifications/registration` (teardown).
 */
class PushApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /** PUT — register or update the device's push address. */
    suspend fun register(body: PushRegistrationRequest): HttpResponse =
        client.put(baseUrl.endpoint(PATH)) {
            // This JSON content type lets the client's content negotiation choose a JSON
            // serializer for the request body.
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    /** DELETE — tear down the device's registration. */
    suspend fun unregister(): HttpResponse =
        client.delete(baseUrl.endpoint(PATH))

    private companion object {
        // Register and unregister share this path and differ only by HTTP method, so changing it
        // affects both.
        const val PATH = "api/v1/notifications/registration"
    }
}
