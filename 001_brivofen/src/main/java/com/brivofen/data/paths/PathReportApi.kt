/*
 * Posts a PathReportRequest as JSON to api/v1/paths/report under baseUrl and returns the
 * HttpResponse for the caller to inspect.
 */
package com.brivofen.data.paths

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PathReportApi(
    private val client: HttpClient,
    private val baseUrl: String
) {
    suspend fun report(request: PathReportRequest): HttpResponse =
        client.preparePost(baseUrl.endpoint("api/v1/paths/report")) {
            // The JSON content type tells content negotiation which serializer should encode the
            // body set next.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.execute()
}
