/*
 * Reroutes outgoing requests through an HTTPS proxy target and invalidates the rewriter's cached
 * endpoint when the proxied route seems broken. onRequest picks the target and records the
 * original address before swapping it, and onResponse judges proxied answers with
 * isForwarderUnhealthy. The Send hook covers failures thrown before any response, and both
 * invalidation paths share the one rewriter from the plugin config.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.network.proxy.EndpointTarget
import io.ktor.client.plugins.api.ClientPlugin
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

/**
 * These bounds are inclusive, so 502 and 599 fall in range and 600 does not.
 */
private const val HTTP_SERVER_ERROR_MIN = 500
private const val HTTP_SERVER_ERROR_MAX = 599

/**
 * Whether a proxied response shows the forwarder, rather than the backend,
 * failing.
 */
private fun HttpResponse.isForwarderUnhealthy(): Boolean =
    when {
        // A 5xx that doesn't reflect this request's id wasn't written by the gateway.
        status.value in
            HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX ->
            !isWrittenByGateway()

        // This check runs only after the 5xx branch, so a 5xx that echoes the request id yields
        // false without reaching it.
        looksLikeInterception() -> true

        // For example, a 429 declaring application/json gives false, while one declaring text/html
        // or no content-type gives true.
        status == HttpStatusCode.TooManyRequests ->
            // The gateway's 429 answers the `application/json` its envelope
            // declares; a missing or non-JSON declared content-type means an
            // intercepting device answers disguised as the backend.
            declaredContentType()?.match(ContentType.Application.Json) != true

        else -> false
    }

/**
 * Marks a request rerouted through the proxy and keeps the endpoint it was
 * originally addressed to.
 */
val DirectEndpointAttributeKey: AttributeKey<DirectEndpoint> = AttributeKey("VaultDirectEndpoint")

/**
 * Marks a request whose failure must not invalidate the cached endpoint.
 */
val DirectProbeFailedAttributeKey: AttributeKey<Unit> = AttributeKey("VaultDirectProbeFailed")

val EndpointRewritePlugin: ClientPlugin<EndpointRewritePluginConfig> =
    createClientPlugin("EndpointRewritePlugin", ::EndpointRewritePluginConfig) {
    val endpointRewriter = pluginConfig.rewriter
    onRequest { request, _ ->
        val target = endpointRewriter.cachedNow() ?: endpointRewriter.resolve()
        if (target is EndpointTarget.Proxy) {
            // A non-HTTPS proxy is ignored: the request keeps its original address and carries no
            // attribute, so it never triggers invalidation in onResponse.
            val proxy = Url(target.baseUrl)
            // Only HTTPS proxies take over the request.
            if (proxy.protocol == URLProtocol.HTTPS) {
                // The original address is saved before the URL is overwritten; path and query stay
                // as they are, and only protocol, host and port change.
                request.attributes.put(
                    DirectEndpointAttributeKey,
                    DirectEndpoint(
                        protocol = request.url.protocol,
                        host = request.url.host,
                        port = request.url.port,
                    ),
                )
                request.url.protocol = proxy.protocol
                request.url.host = proxy.host
                request.url.port = proxy.port
            }
        }
    }
    // Invalidation here needs a rerouted request and an unhealthy answer, and happens only while
    // the cache still holds a proxy target, so a target that was already replaced is not dropped.
    onResponse { response ->
        // Failures before any HTTP response are handled in the Send hook.
        if (
            response.call.attributes.contains(DirectEndpointAttributeKey) &&
            response.isForwarderUnhealthy() &&
            endpointRewriter.cachedNow() is EndpointTarget.Proxy
        ) {
            endpointRewriter.invalidate()
        }
    }
    on(Send) { request ->
        try {
            proceed(request)
        } catch (cause: Throwable) {
            // Cancellations and flagged probe failures leave the cached endpoint alone.
            val ownedByFlow = cause.unwrapCancellationException() is CancellationException
            val probeProof = request.attributes.contains(DirectProbeFailedAttributeKey)
            // Unlike onResponse, this path applies to every failing request, checking neither the
            // rerouting attribute nor the cached target type.
            if (!ownedByFlow && !probeProof) endpointRewriter.invalidate()
            throw cause
        }
    }
}
