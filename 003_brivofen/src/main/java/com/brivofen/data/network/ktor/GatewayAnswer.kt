/*
 * Detects whether a response echoes the X-Request-ID header that was sent with its own request.
 */
package com.brivofen.data.network.ktor

import io.ktor.client.statement.HttpResponse

/**
 * Whether a response carries the req-id generated for THIS request.
 * A missing or empty sent id never counts as a match.
 */
fun HttpResponse.isWrittenByGateway(): Boolean {
    val sentId = call.request.headers["X-Request-ID"] ?: return false
    if (sentId.isEmpty()) return false
    // The comparison is exact and case-sensitive.
    return headers["X-Request-ID"] == sentId
}
