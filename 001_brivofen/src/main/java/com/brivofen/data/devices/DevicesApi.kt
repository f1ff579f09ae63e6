/*
 * Wraps a Ktor HttpClient to call the device endpoints under baseUrl: GET lists devices, PATCH
 * renames one, and DELETE revokes one. Each call returns the raw HttpResponse, so checking the
 * status and decoding the body fall to the caller.
 */
package com.brivofen.data.devices

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Clients for user device listing, rename, and revoke.
 */
class DevicesApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun listDevices(): HttpResponse = client.get(baseUrl.endpoint("api/v1/devices"))

    suspend fun renameDevice(deviceId: String, body: PatchDeviceRequest): HttpResponse =
        client.patch(baseUrl.endpoint("api/v1/devices/$deviceId")) {
            // Marks the body as JSON; deviceId goes into the path exactly as passed.
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    suspend fun revokeDevice(deviceId: String): HttpResponse =
        client.delete(baseUrl.endpoint("api/v1/devices/$deviceId"))
}
