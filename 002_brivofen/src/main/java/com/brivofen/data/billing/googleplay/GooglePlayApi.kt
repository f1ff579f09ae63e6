/*
 * Sends HTTP requests for the Google Play billing config and for purchase submission, with both
 * paths resolved against one base URL through endpoint. Each method returns the raw HttpResponse,
 * so status checks and body decoding fall to the caller.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.data.network.ktor.endpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private const val CONFIG_PATH = "api/v1/billing/google-play/config"

private const val PURCHASES_PATH = "api/v1/billing/google-play/purchases"

/**
   * Google Play config and purchase-submission endpoints.
   */
  class GooglePlayApi(
      private val client: HttpClient,
      private val baseUrl: String,
  ) {
      suspend fun getConfig(): HttpResponse =
          client.get(baseUrl.endpoint(CONFIG_PATH))

      suspend fun submitPurchase(token: String): HttpResponse =
          client.post(baseUrl.endpoint(PURCHASES_PATH)) {
              contentType(ContentType.Application.Json)
              // The token is wrapped in a GooglePlayPurchaseRequest body, which is sent as JSON to
              // match the content type set above.
              setBody(GooglePlayPurchaseRequest(token))
          }
  }
