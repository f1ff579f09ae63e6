/*
 * Sends the two referral HTTP calls against baseUrl: a GET for the referrals/me resource and a
 * JSON POST that claims a code. Both calls return the raw HttpResponse, so callers must check the
 * status and decode the body.
 */
package com.brivofen.data.referral

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ReferralApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun getMe(): HttpResponse = client.get(baseUrl.endpoint("api/v1/billing/referrals/me"))

    suspend fun claim(body: ReferralClaimRequest): HttpResponse =
        client.post(baseUrl.endpoint("api/v1/billing/referrals/claim")) {
            // Setting the JSON content type tells content negotiation which converter should
            // encode the claim body.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}
