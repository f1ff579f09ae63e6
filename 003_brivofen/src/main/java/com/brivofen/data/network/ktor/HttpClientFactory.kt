/*
 * Builds Ktor HTTP clients from one shared base configuration. Each public factory calls
 * baseClient with an optional bridge transport and a lambda of its own plugins. baseClient
 * installs diagnostics, the optional bridge fallback, JSON negotiation, timeouts and debug
 * logging, then runs that lambda last. The authenticated client adds bearer auth to the rewrite
 * and device-header plugins that the public client installs. The IP-lookup client reuses the
 * public factory with a read-only wrapped rewriter and never passes a bridge.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.diagnostics.DiagnosticsHttpPlugin
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.s3bridge.S3BridgeTransport
import com.brivofen.data.network.s3bridge.S3BridgeFallbackPlugin
import com.brivofen.data.push.ReadOnlyEndpointRewriter

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.serialization.kotlinx.json.json

/** 30 s timeouts applied to every client we build. */
private const val DEFAULT_TIMEOUT_MS = 30_000L

/**
 * Client for endpoints that need a `Bearer` header. Installs
 * rewrite + auth + device-header plugins.
 *
 * When [s3Bridge] is non-null, the bridge fallback plugin is
 * installed with it as its transport.
 */
fun createAuthenticatedHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient =
    baseClient(engine, debug, s3Bridge?.let { BridgeWiring(it) }) {
        install(EndpointRewritePlugin) { this.rewriter = rewriter }
        // The auth plugin gets the same rewriter instance as the rewrite plugin, so both work from
        // one rewriter.
        install(BearerAuthPlugin) {
            this.tokenSource = tokenSource
            this.rewriter = rewriter
        }
        install(DeviceHeadersPlugin) { this.deviceMetadata = deviceMetadata }
    }

/**
 * Client for public endpoints. No `Bearer` header; installs the
 * same rewrite + device-header plugins as the authenticated client.
 */
fun createPublicHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient =
    baseClient(engine, debug, s3Bridge?.let { BridgeWiring(it) }) {
        install(EndpointRewritePlugin) { this.rewriter = rewriter }
        install(DeviceHeadersPlugin) { this.deviceMetadata = deviceMetadata }
    }

/**
 * Public (unauthenticated) client for IP lookups, with the rewriter
 * wrapped in a [ReadOnlyEndpointRewriter] and no bridge fallback.
 */
fun createIpLookupHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
): HttpClient =
    createPublicHttpClient(
        engine = engine,
        rewriter = ReadOnlyEndpointRewriter(rewriter),
        deviceMetadata = deviceMetadata,
        debug = debug,
    )

/** Shared configuration — diagnostics + optional bridge fallback +
 *  ContentNegotiation + timeouts + optional debug logging. Each
 *  factory above layers its own plugin set on top via [configure].
 *
 *  Always installs [diagnosticsHttpPlugin], regardless of the
 *  [Logging] flag. */
private fun baseClient(
    engine: HttpClientEngine,
    debug: Boolean,
    bridge: BridgeWiring? = null,
    configure: HttpClientConfig<*>.() -> Unit = {},
): HttpClient =
    HttpClient(engine) {
        // Non-2xx responses don't throw here.
        expectSuccess = false

        // Installed first and unconditionally, so diagnostics are present on every client even
        // when debug is false.
        install(DiagnosticsHttpPlugin)

        // Null only when the caller passed no transport. createIpLookupHttpClient never passes
        // one, so its client never gets the bridge fallback.
        if (bridge != null) {
            install(S3BridgeFallbackPlugin) {
                transport = bridge.transport
            }
        }

        // All clients serialize bodies with the same networkJson instance, so JSON settings stay
        // identical across them.
        install(ContentNegotiation) { json(networkJson) }

        // 30s timeout across the board.
        install(HttpTimeout) {
            // One constant bounds the whole call, connection setup and socket inactivity alike.
            // Because the request timeout includes connecting, a slow connect can use up the
            // entire request budget.
            requestTimeoutMillis = DEFAULT_TIMEOUT_MS
            connectTimeoutMillis = DEFAULT_TIMEOUT_MS
            socketTimeoutMillis = DEFAULT_TIMEOUT_MS
        }

        if (debug) {
            install(Logging) {
                logger = Logger.SIMPLE
                level = LogLevel.INFO
                // Authorization header values are masked in log output, keeping bearer tokens out
                // of any logged headers.
                sanitizeHeader { it == "Authorization" }
            }
        }

        // Runs after every shared plugin, so factory-specific plugins are installed last and no
        // factory can leave out the shared ones.
        configure()
    }
