/*
 * An IOException raised when the bridge refuses a request, carrying a reason code and an optional
 * Retry-After in seconds. The companion holds the reason strings that callers compare against.
 */
package com.brivofen.data.network.s3bridge

import java.io.IOException

/**
 * The bridge rejected the request. Callers use [reason] to decide whether to fail or
 * fall through to their next transport tier.
 */
class S3BridgeUnavailableException(
    val reason: String,
    val retryAfterSeconds: Long?,
) : IOException("S3 bridge unavailable: $reason") {

    companion object {
        /** The bridge is busy with other work. */
        const val REASON_BUSY = "busy"

        /** The ticket is missing, expired, or unregistered. */
        const val REASON_NO_TICKET = "no_ticket"
    }
}
