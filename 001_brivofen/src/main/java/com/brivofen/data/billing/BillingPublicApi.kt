/*
 * Makes one request through the injected HttpClient and returns the raw HttpResponse without
 * reading it, so checking the status and decoding the body, for example into BillingPlansResponse,
 * are left to the caller.
 */
package com.brivofen.data.billing

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

/** GET {baseUrl}/api/v1/billing/plans. */
class BillingPublicApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun getPlans(): HttpResponse = client.get(baseUrl.endpoint("api/v1/billing/plans"))
}
