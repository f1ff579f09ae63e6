package com.brivofen.data.network.ktor

import com.brivofen.data.network.s3bridge.S3BridgeTransport
import com.brivofen.data.push.NonRevokingBearerTokenSource
import com.brivofen.data.push.ReadOnlyEndpointRewriter
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * Builds an authenticated client whose endpoint rewriter is read-only and
 * whose token source never revokes.
 */
fun createGuardedHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient =
    createAuthenticatedHttpClient(
        engine = engine,
        rewriter = ReadOnlyEndpointRewriter(rewriter),
        tokenSource = NonRevokingBearerTokenSource(tokenSource),
        deviceMetadata = deviceMetadata,
        debug = debug,
        s3Bridge = s3Bridge,
    )
