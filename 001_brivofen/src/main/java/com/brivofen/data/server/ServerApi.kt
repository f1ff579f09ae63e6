/*
 * Exposes the remote API's server-list, per-server config and multi-hop routing endpoints as
 * suspend calls on one Ktor HttpClient, with each URL built from baseUrl and a relative path.
 * Every call returns the raw response, so callers handle status checks and body decoding.
 */
package com.brivofen.data.server

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ServerApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Paging goes in the limit and offset query parameters; for example, limit 20 with offset 40
     * requests the third page of twenty.
     */
    suspend fun getDetailedServerList(limit: Int, offset: Int) = client.get(baseUrl.endpoint("api/v1/servers/detailed-list")) {
        parameter("limit", limit)
        parameter("offset", offset)
    }

    suspend fun getServerConfig(
        serverId: String,
        protocol: String? = null,
        leg: String? = null,
    ) = client.get(baseUrl.endpoint("api/v1/servers/$serverId/config")) {
        // Ktor's parameter skips null values, so protocol and leg are left out of the query when
        // not given.
        parameter("protocol", protocol)
        parameter("leg", leg)
    }

    suspend fun releaseServerConfig(serverId: String, request: ReleaseConfigRequest) =
        client.delete(baseUrl.endpoint("api/v1/servers/$serverId/config")) {
            // The request object is sent as a JSON body.
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun getMultiHopCountries() = client.get(baseUrl.endpoint("api/v1/multihop/countries"))

    suspend fun multiHopConnect(request: MultiHopConnectRequest) =
        client.post(baseUrl.endpoint("api/v1/multihop/connect")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun multiHopDisconnect(routeId: String) =
        client.delete(baseUrl.endpoint("api/v1/multihop/routes/$routeId"))
}
