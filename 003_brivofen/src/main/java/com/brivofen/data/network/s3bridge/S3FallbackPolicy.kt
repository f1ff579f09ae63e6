/*
 * Classifies failed attempts and mirror answers as eligible or not to fall through to the S3
 * bridge. isTransportFailure judges thrown causes, and isMirrorUnavailable judges received
 * responses. Both are pure checks with no shared state.
 */
package com.brivofen.data.network.s3bridge

import com.brivofen.data.network.ktor.isWrittenByGateway
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The S3 bridge's eligibility rules: which failures and answers may fall through.
 */
object S3FallbackPolicy {

    /**
     * Upstream-unavailable statuses: bad-gateway, service-unavailable and gateway-timeout.
     */
    private val MIRROR_UNAVAILABLE = setOf(
        HttpStatusCode.BadGateway.value,
        HttpStatusCode.ServiceUnavailable.value,
        HttpStatusCode.GatewayTimeout.value,
    )

    /**
     * A failed attempt that counts as a transport failure:
     *  - never when `originRecheckFailed`;
     *  - only a genuine transport failure ([IOException]) qualifies — cancellation is
     *    a coroutine event and must keep propagating.
     */
    fun isTransportFailure(cause: Throwable, originRecheckFailed: Boolean): Boolean {
        if (originRecheckFailed) return false
        // Example: a SocketTimeoutException, which is an IOException, yields true unless
        // originRecheckFailed is set. A cancellation still present after unwrapping yields false.
        val unwrapped = cause.unwrapCancellationException()
        return unwrapped !is CancellationException && unwrapped is IOException
    }

    /**
     * True for a bad-gateway / service-unavailable / gateway-timeout answer via the
     * mirror that was not written by the gateway.
     */
    fun isMirrorUnavailable(response: HttpResponse, viaMirror: Boolean): Boolean =
        viaMirror &&
            response.status.value in MIRROR_UNAVAILABLE &&
            !response.isWrittenByGateway()
}
