/*
 * Posts a redeem request as JSON to the install-codes redeem endpoint and hands back the unchecked
 * raw response. It exposes only this one call and takes its own client.
 */
package com.brivofen.data.install

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class InstallCodesPublicApi(private val client: HttpClient, private val baseUrl: String) {
    suspend fun redeem(body: RedeemInstallCodeRequest): HttpResponse = client.post(
        baseUrl.endpoint("api/v1/devices/install-codes/redeem")
    ) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}
