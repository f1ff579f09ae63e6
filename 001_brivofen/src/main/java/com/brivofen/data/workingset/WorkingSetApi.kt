package com.brivofen.data.workingset

import com.brivofen.data.network.ktor.endpoint

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

/**
 * The Working-Set wire calls. A **pure** Ktor wrapper, owning no business logic.
 *
 *  - [issueToken] and [fetchAuthenticated] ride [authenticatedClient].
 *  - [fetchByToken] rides [publicClient].
 *
 * Every URL is built through [endpoint] from [baseUrl].
 */
class WorkingSetApi(
    private val authenticatedClient: HttpClient,
    private val publicClient: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Requests a subscription-link token.
     */
    suspend fun issueToken(): HttpResponse =
        authenticatedClient.post(baseUrl.endpoint("api/v1/working-set/token")) { method = HttpMethod.Post }

    /** The authenticated working-set fetch. */
    suspend fun fetchAuthenticated(): HttpResponse =
        authenticatedClient.get(baseUrl.endpoint("api/v1/working-set"))

    /** The subscription-link fetch, addressed by [token]. */
    suspend fun fetchByToken(token: String): HttpResponse =
        publicClient.get(baseUrl.endpoint("api/v1/sub/$token"))
}
