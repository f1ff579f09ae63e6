/*
 * Wraps the trial billing endpoint: a GET fetches trial state and a POST sends a start request as
 * JSON, both on one path under the base URL, returning the raw response for the caller to
 * interpret.
 */
package com.brivofen.data.trial

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private const val TRIAL_PATH = "api/v1/billing/trial"

/**
 * Raw calls to the trial endpoints; this only names the routes.
 */
class TrialApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {

    suspend fun getState(): HttpResponse =
        client.get(baseUrl.endpoint(TRIAL_PATH))

    suspend fun start(body: TrialStartRequest): HttpResponse =
        client.post(baseUrl.endpoint(TRIAL_PATH)) {
            // Marks the request body as JSON, the format the start request is sent in.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
