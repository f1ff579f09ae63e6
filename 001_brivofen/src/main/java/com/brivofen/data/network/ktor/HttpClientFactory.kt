package com.brivofen.data.network.ktor

import com.brivofen.data.diagnostics.diagnosticsHttpPlugin
import com.brivofen.data.network.networkJson
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

// Shared HttpClient builder for every outbound HTTP surface. Three entry points exist:
// the app's REST API (createAuthenticatedHttpClient / createPublicHttpClient) and the
// geolocation lookup (createGeolocationHttpClient). All of them share ContentNegotiation
// (with networkJson) and HttpTimeout; only the installed plugins differ. The API entry points
// append the endpoint-rewrite, device-header and bearer-auth plugins on top of that shared
// base; the geolocation entry point needs none of them and instead appends a User-Agent
// default header.
private const val DEFAULT_TIMEOUT_MS = 30_000L

/** Authenticated surface: endpoint rewriting, bearer auth and device headers. */
fun createAuthenticatedHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
): HttpClient = baseClient(engine, debug) {
    // endpointRewritePlugin is installed before bearerAuthPlugin, and both get the same rewriter
    // instance, so they work from one endpoint mapping.
    install(endpointRewritePlugin) { this.rewriter = rewriter }
    install(bearerAuthPlugin) {
        this.tokenSource = tokenSource
        this.rewriter = rewriter
    }
    install(deviceHeadersPlugin) { this.deviceMetadata = deviceMetadata }
}

/** Public surface: endpoint rewriting + device fingerprint headers, but no bearer auth. */
fun createPublicHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
): HttpClient = baseClient(engine, debug) {
    // This is the authenticated set without bearerAuthPlugin, so this client attaches no bearer
    // token.
    install(endpointRewritePlugin) { this.rewriter = rewriter }
    install(deviceHeadersPlugin) { this.deviceMetadata = deviceMetadata }
}

/**
 * Geolocation posture: ContentNegotiation + HttpTimeout inherited from [baseClient], plus a
 * default `User-Agent` header. No endpoint/auth/device-header plugins ride here.
 */
fun createGeolocationHttpClient(
    engine: HttpClientEngine,
    userAgent: String,
): HttpClient = baseClient(engine, debug = false) {
    install(DefaultRequest) {
        headers.append(HttpHeaders.UserAgent, userAgent)
    }
}

/** Shared base: diagnostic signal, negotiation, timeouts, debug-only wire logging —
 * every outbound surface inherits these. */
private fun baseClient(
    engine: HttpClientEngine,
    debug: Boolean,
    configure: HttpClientConfig<*>.() -> Unit = {},
): HttpClient = HttpClient(engine) {
    // Non-2xx responses are returned to the caller instead of being thrown.
    expectSuccess = false
    // Surfaces the diagnostic signal on every request/response/transport failure.
    install(diagnosticsHttpPlugin)
    // All three surfaces decode bodies with the same networkJson configuration.
    install(ContentNegotiation) { json(networkJson) }
    install(HttpTimeout) {
        // The 30 s limit applies separately to the whole request, to connecting and to socket
        // inactivity.
        requestTimeoutMillis = DEFAULT_TIMEOUT_MS
        connectTimeoutMillis = DEFAULT_TIMEOUT_MS
        socketTimeoutMillis = DEFAULT_TIMEOUT_MS
    }
    // Release builds install no Logging, and the geolocation client passes debug = false, so it
    // never logs.
    if (debug) {
        install(Logging) {
            logger = Logger.SIMPLE
            // Bodies suppressed; the Authorization header value is redacted in the log.
            level = LogLevel.INFO
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
    }
    // This runs last, so surface-specific plugins are always installed after the shared base
    // plugins.
    configure()
}
