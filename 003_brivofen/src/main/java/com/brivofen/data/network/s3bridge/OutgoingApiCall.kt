/*
 * Holds one HTTP request: its method, encoded path, query parameters, extra headers, optional
 * authorization, idempotency key and body, and the sending device.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.http.HttpMethod

/**
 * Each query name maps to a list of values, so one parameter can carry several values.
 */
class OutgoingApiCall(
    val method: HttpMethod,
    val encodedPath: String,
    val query: List<Pair<String, List<String>>>,
    val paramHeaders: Map<String, String>,
    val authorization: String?,
    val idempotencyKey: String?,
    val device: BridgeDevice,
    val body: String?,
)
