package com.brivofen.data.push

import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.EndpointRewriter
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * Factory for the **guarded** push-family Ktor client. It wraps the rewriter in
 * [ReadOnlyEndpointRewriter] and the token source in
 * [NonRevokingBearerTokenSource], so the client never triggers an account
 * revocation.
 */
fun createGuardedHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
): HttpClient = createAuthenticatedHttpClient(
    engine = engine,
    rewriter = ReadOnlyEndpointRewriter(rewriter),
    tokenSource = NonRevokingBearerTokenSource(tokenSource),
    deviceMetadata = deviceMetadata,
    debug = debug,
)

/**
 * Factory for the separate session-check client. It wraps the rewriter in
 * [ReadOnlyEndpointRewriter] but keeps the REAL (revoking) [BearerTokenSource].
 */
fun createSessionCheckHttpClient(
    engine: HttpClientEngine,
    rewriter: EndpointRewriter,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    debug: Boolean,
): HttpClient = createAuthenticatedHttpClient(
    engine = engine,
    rewriter = ReadOnlyEndpointRewriter(rewriter),
    tokenSource = tokenSource,
    deviceMetadata = deviceMetadata,
    debug = debug,
)
