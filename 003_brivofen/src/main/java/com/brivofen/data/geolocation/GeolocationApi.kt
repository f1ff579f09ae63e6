/*
 * Fetches the caller's IP geolocation from api/v1/ip under baseUrl and maps it to GeolocationInfo,
 * returning null on a non-success status, an undecodable body, success=false or absent data; only
 * decoding errors are caught.
 */
package com.brivofen.data.geolocation

import com.brivofen.data.network.networkJson
import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class GeolocationApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun lookup(): GeolocationInfo? {
        val httpResponse = client.get(baseUrl.endpoint("api/v1/ip"))
        if (!httpResponse.status.isSuccess()) return null
        val envelope = runCatching {
            networkJson.decodeFromString<IpLookupResponse>(httpResponse.bodyAsText())
        }.getOrNull() ?: return null
        if (!envelope.success) return null
        return envelope.data?.toInfo()
    }
}
