package com.brivofen.data.network.ktor

import com.brivofen.data.network.proxy.EndpointTarget
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.util.AttributeKey
import java.util.concurrent.CancellationException
import kotlin.Unit

/**
 * Rewrites outbound request URLs to use the target chosen by an [EndpointRewriter].
 *
 * The request URL is mutated per request, so each request sees whichever
 * endpoint the rewriter currently prefers without rebuilding the client.
 */

/**
 * Stashed on every request that is redirected to a proxy. Carries the
 * pre-rewrite protocol, host and port.
 */
internal val DirectEndpointAttributeKey = AttributeKey<DirectEndpoint>("VaultDirectEndpoint")

/**
 * When present on a request, a transport failure of that request does not
 * invalidate the current endpoint.
 */
internal val DirectProbeFailedAttributeKey = AttributeKey<Unit>("VaultDirectProbeFailed")

internal val EndpointRewritePlugin = createClientPlugin(
    name = "EndpointRewritePlugin",
    createConfiguration = ::EndpointRewritePluginConfig,
) {
    // Read once at install; an unset rewriter throws here.
    val rewriter = pluginConfig.rewriter

    onRequest { request, _ ->
        val target = rewriter.cachedNow() ?: rewriter.resolve()
        if (target is EndpointTarget.Proxy) {
            val proxyUrl = Url(target.baseUrl)
            // A non-HTTPS proxy is ignored and the request goes out unchanged and unmarked.
            if (proxyUrl.protocol == URLProtocol.HTTPS) {
                // The original endpoint is recorded before the URL is mutated below.
                request.attributes.put(
                    DirectEndpointAttributeKey,
                    DirectEndpoint(
                        protocol = request.url.protocol,
                        host = request.url.host,
                        port = request.url.port,
                    ),
                )
                request.url.protocol = proxyUrl.protocol
                request.url.host = proxyUrl.host
                request.url.port = proxyUrl.port
            }
        }
    }

    onResponse { response ->
        if (response.isForwarderUnhealthy() && rewriter.cachedNow() is EndpointTarget.Proxy) {
            rewriter.invalidate()
        }
    }

    // Treat transport failures (DNS, connect, TLS, timeout) as a failed endpoint.
    // Cancellations and requests marked with DirectProbeFailedAttributeKey are
    // rethrown without invalidating.
    on(Send) { request ->
        try {
            proceed(request)
        } catch (cause: Throwable) {
            // A cancellation can arrive wrapped in another exception, so the unwrapped cause is
            // checked while the original is rethrown.
            val realCause = cause.unwrapCancellationException()
            // Probe requests marked with this key fail without invalidating, and cancellations
            // never count as an endpoint failure.
            if (!request.attributes.contains(DirectProbeFailedAttributeKey) &&
                realCause !is CancellationException
            ) {
                rewriter.invalidate()
            }
            throw cause
        }
    }
}

private const val HTTP_SERVER_ERROR_MIN = 500
private const val HTTP_SERVER_ERROR_MAX = 599

/**
 * Response-time signal that the forwarder is unhealthy: any 5xx, a response
 * that looks like an interception page, or a 429 not declared as JSON.
 */
private fun HttpResponse.isForwarderUnhealthy(): Boolean = when {
    status.value in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX -> true
    looksLikeInterception() -> true
    // A JSON 429 is taken as the API's own rate limit; a 429 with no content type counts as
    // unhealthy.
    status == HttpStatusCode.TooManyRequests -> declaredContentType()?.match(ContentType.Application.Json) != true
    else -> false
}
