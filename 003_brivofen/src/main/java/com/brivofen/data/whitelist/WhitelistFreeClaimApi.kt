/*
 * Sends the free-allowance claim as a JSON POST to a fixed path under the given base URL,
 * returning the response unparsed.
 */
package com.brivofen.data.whitelist

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private const val WHITELIST_FREE_CLAIM_PATH = "api/v1/whitelist/free/claim"

/**
 * Claims the free whitelist allowance.
 */
class WhitelistFreeClaimApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Callers get the raw HttpResponse and must check its status and read any body themselves.
     */
    suspend fun claim(body: WhitelistFreeClaimRequest): HttpResponse =
        client.post(baseUrl.endpoint(WHITELIST_FREE_CLAIM_PATH)) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
