package com.brivofen.data.network.ktor

import com.brivofen.core.error.ErrorMapper

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bearer token auth plugin. Attaches the current token to every request and reports a 401 to the
 * token source only once it is confirmed: at the direct origin for rewritten requests, otherwise by
 * the gateway verdict or the [RevocationGate].
 */
val BearerAuthPlugin = createClientPlugin("BearerAuthPlugin", ::BearerAuthPluginConfig) {
    val source = pluginConfig.tokenSource
    val rewriter = pluginConfig.rewriter
    val gate = RevocationGate()

    // Stamp the current access token on every attempt.
    onRequest { request, _ ->
        val token = source.currentToken()
        if (!token.isNullOrBlank()) {
            // Removing first keeps a retried builder from carrying two Authorization headers.
            request.headers.remove(HttpHeaders.Authorization)
            request.headers.append(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    on(Send) { request ->
        val call = proceed(request)
        // Read after proceed, so this is the token that actually went out, not the current one.
        val sentToken = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")

        if (call.response.status != HttpStatusCode.Unauthorized) {
            if (sentToken != null && call.response.status.acceptsToken()) {
                gate.clearSuspicion(sentToken)
            }
            return@on call
        }
        // No token was sent, so there is nothing to revoke.
        if (sentToken == null) return@on call
        val direct = request.attributes.getOrNull(DirectEndpointAttributeKey)

        if (direct != null) {
            // The request went through a rewritten endpoint: re-send the same token at the origin
            // directly. The token source hears of the 401 only if the origin confirms it.
            val verdict = retryAtOrigin(request, direct)
            when {
                verdict.response.status.acceptsToken() -> {
                    // The origin accepted the token: invalidate the rewriter and clear any suspicion.
                    rewriter?.invalidate()
                    gate.clearSuspicion(sentToken)
                    verdict
                }
                // An origin 401 is reported only on a gateway verdict or a repeat within the
                // confirm window; otherwise it is returned unreported.
                verdict.response.status == HttpStatusCode.Unauthorized -> if (
                    verdict.isGatewayCredentialVerdict() || gate.confirmsRevocation(sentToken)
                ) {
                    source.onUnauthorized(failedToken = sentToken)
                    verdict
                } else {
                    verdict
                }
                else -> verdict
            }
        } else if (
            call.isGatewayCredentialVerdict() ||
            gate.confirmsRevocation(sentToken)
        ) {
            source.onUnauthorized(failedToken = sentToken)
            call
        } else {
            call
        }
    }
}

/**
 * The status check short-circuits, so the body is read only for a 401.
 */
private suspend fun HttpClientCall.isGatewayCredentialVerdict(): Boolean =
    response.status == HttpStatusCode.Unauthorized &&
        ErrorMapper.isGatewayCredentialVerdict(bodyOrNull())

private suspend fun HttpClientCall.bodyOrNull(): String? = try {
    response.bodyAsText()
} catch (cause: CancellationException) {
    // Rethrown so coroutine cancellation is not swallowed as an unreadable body.
    throw cause
} catch (_: Exception) {
    null
}

/**
 * A 5xx says nothing about the token, so only non-401 statuses below 500 count as acceptance: 403
 * does, 503 does not.
 */
private fun HttpStatusCode.acceptsToken(): Boolean =
    this != HttpStatusCode.Unauthorized && value < HttpStatusCode.InternalServerError.value

/** Re-send [request] at [direct] (origin scheme://host:port), bounded by [ORIGIN_PROBE_TIMEOUT_MS].
 * A timeout is raised as an [IOException]; on any failure [request] is marked with the
 * direct-probe-failed attribute. */
private suspend fun Send.Sender.retryAtOrigin(
    request: HttpRequestBuilder,
    direct: DirectEndpoint,
): HttpClientCall {
    val builder = HttpRequestBuilder()
    // This copies the Authorization header, so the origin sees the same token.
    builder.takeFrom(request)
    // The retry targets the origin itself, so it carries no direct-endpoint marker.
    builder.attributes.remove(DirectEndpointAttributeKey)
    builder.url.protocol = direct.protocol
    builder.url.host = direct.host
    builder.url.port = direct.port
    builder.timeout {
        requestTimeoutMillis = ORIGIN_PROBE_TIMEOUT_MS
        connectTimeoutMillis = ORIGIN_PROBE_TIMEOUT_MS
        socketTimeoutMillis = ORIGIN_PROBE_TIMEOUT_MS
    }
    try {
        // This coroutine bound applies even if the per-request timeouts are not enforced; null
        // becomes an IOException.
        return withTimeoutOrNull(ORIGIN_PROBE_TIMEOUT_MS) { proceed(builder) }
            ?: throw IOException(
                "Origin probe timed out after $ORIGIN_PROBE_TIMEOUT_MS ms",
            )
    } catch (cause: Throwable) {
        // The original request is marked, not the copy, so callers holding it can see the failure.
        request.attributes.put(DirectProbeFailedAttributeKey, Unit)
        throw cause
    }
}

private const val ORIGIN_PROBE_TIMEOUT_MS = 10_000L

/** Time within which a repeated 401 for the same token confirms its revocation. */
internal val REVOCATION_CONFIRM_WINDOW = 30.seconds
