/*
 * Holds constants for the whitelist-pack code: sets of HTTP status codes and purchase status
 * strings, and a file-private delay in milliseconds.
 */
package com.brivofen.data.billing.whitelist

import io.ktor.http.HttpStatusCode

/**
 * Status codes treated as the feature being "off" (401 unauthorized,
 * 403 forbidden, 404 not found).
 */
internal val OFF_STATUSES = setOf(
    HttpStatusCode.Unauthorized.value,
    HttpStatusCode.Forbidden.value,
    HttpStatusCode.NotFound.value,
)

/** Purchase statuses considered already settled. */
internal val SETTLED_STATUSES = setOf("paid", "active")

private const val IN_FLIGHT_RETRY_DELAY_MS = 2_500L
