/*
 * Sends one GET request to the provider's URL and turns the response into a FetchOutcome: status
 * 429 gives Throttled, any other failing status or an unparseable body gives Unusable, and
 * anything else gives Success.
 */
package com.brivofen.data.geolocation

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Fetches geolocation data from a single [IpLookupProvider] per [fetch] call.
 */
class GeolocationApi(private val client: HttpClient) {

    internal suspend fun fetch(provider: IpLookupProvider): FetchOutcome {
        val response = HttpStatement(HttpRequestBuilder().apply {
            url(provider.url)
            method = HttpMethod.Get
        }, client).execute()

        // This check has to come before isSuccess, because 429 is also a failing status and would
        // otherwise be reported as Unusable.
        if (response.status == HttpStatusCode.TooManyRequests) return FetchOutcome.Throttled
        if (!response.status.isSuccess()) return FetchOutcome.Unusable

        val info = provider.parse(response.bodyAsText())
            ?: return FetchOutcome.Unusable

        return FetchOutcome.Success(info)
    }
}
