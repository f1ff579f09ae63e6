/*
 * Runs an existing-send attempt, stores its outcome or error as a Result, and completes a deferred
 * when it ends. Other coroutines can wait on that deferred or on the attempt's job.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.network.networkJson
import com.brivofen.data.network.ktor.DirectEndpoint
import com.brivofen.data.network.ktor.DirectEndpointAttributeKey
import com.brivofen.data.network.ktor.DirectProbeFailedAttributeKey
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.MonitoringEvent
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.utils.HttpResponseReceived
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun runExisting(
    answered: CompletableDeferred<Unit>,
    sender: Send.Sender,
    attempt: HttpRequestBuilder,
): Result<ExistingOutcome> =
    try {
        Result.success(sender.tryExisting(attempt))
    } catch (t: Throwable) {
        Result.failure(t)
    } finally {
        // The deferred is completed on success and on failure alike, so anyone in awaitAnswered is
        // released.
        answered.complete(Unit)
    }

private suspend fun awaitInFlight(inFlight: Deferred<Result<ExistingOutcome>>) {
    inFlight.join()
}

private suspend fun awaitAnswered(answered: CompletableDeferred<Unit>) {
    answered.await()
}

/*
 * Routes API requests among a direct mirror endpoint, an S3 bridge transport and the real domain
 * host, through a Ktor `Send` interceptor. Each request that can be mapped to a bridge call goes
 * one of three ways: the bridge alone in force-only mode, the mirror first within a time budget,
 * or the bridge then the domain. A monitoring hook completes a deferred attached to a mirror
 * attempt, which ends that attempt's budget wait. Every leg reports its result to
 * `transport.route` so the route state picks the next turn's order. Bridge answers are replayed
 * through a mock-engine client so callers always get an ordinary `HttpClientCall`.
 */
/**
 * `Send` interceptor that decides who answers a turn. A request aimed at the
 * direct (mirror) endpoint goes to the mirror first, within
 * [MIRROR_ATTEMPT_BUDGET_MILLIS]; the bridge takes that turn only when the
 * mirror did not answer it, and the real domain is the last leg. In
 * force-only mode the bridge alone answers.
 */
val S3BridgeFallbackPlugin: ClientPlugin<S3BridgeFallbackPluginConfig> = createClientPlugin(
    name = "S3BridgeFallbackPlugin",
    createConfiguration = ::S3BridgeFallbackPluginConfig,
) {
    // Without a transport the plugin registers no hooks, and every request passes through
    // unchanged.
    val transport = pluginConfig.transport ?: return@createClientPlugin

    // Any received response marks the mirror attempt carrying [MirrorAnsweredKey]
    // as answered, which ends its budget wait
    on(MonitoringEvent(HttpResponseReceived)) { response ->
        response.call.attributes.getOrNull(MirrorAnsweredKey)?.complete(Unit)
    }

    on(Send) { request ->
        // not a bridge call: the answer still counts for the direct route
        // unless the mirror reported itself unavailable
        val call = request.toOutgoingApiCall()?.let(S3BridgeRequestMapper::map)
            ?: return@on proceed(request).also {
                // For a request that does not target the mirror, `viaMirror()` is false, so the
                // policy judges only the response itself.
                if (!S3FallbackPolicy.isMirrorUnavailable(it.response, request.viaMirror())) {
                    transport.route.onDirectAnswer()
                }
            }

        // Force-only mode never touches the mirror or the domain, even when the request targets
        // the mirror.
        if (transport.config.forceOnly) {
            return@on bridgedOnly(transport, request, call)
        }
        // The bridge goes first when the request is not for the mirror or the route refuses the
        // direct-first claim. `mirrorSkipped` is true only for mirror requests, so those still get
        // a budgeted mirror try after the bridge fails.
        if (!request.viaMirror() || !transport.route.claimDirectFirst()) {
            return@on bridgedThenDomain(transport, request, call, existing = null, mirrorSkipped = request.viaMirror())
        }

        // When the transport cannot attempt the mirror, the request is sent plainly with no
        // budget, so only transport failures reach the bridge.
        val first = when {
            transport.canAttempt() -> tryMirrorWithinBudget(request)
            else -> tryExisting(request)
        }
        when {
            // the mirror answered this turn: that answer is final
            first.call != null && !first.fallsBack() -> {
                // A call that `fallsBack()` flags is not credited here. It goes on as `existing`,
                // so it can still be returned if every later leg fails.
                transport.route.onDirectAnswer()
                first.call
            }
            else -> bridgedThenDomain(transport, request, call, existing = first)
        }
    }
}

/** Bridge reasons that reflect pacing, not a bridge outage. */
private val NEUTRAL_UNAVAILABLE_REASONS: Set<String> = setOf("busy", "no_ticket")

/**
 * The warning logged when this budget runs out spells out 3000 ms in its text, so the two must
 * change together.
 */
const val MIRROR_ATTEMPT_BUDGET_MILLIS = 3000L
/**
 * After the expired attempt's job is cancelled, its coroutine gets this long to finish before it
 * is cancelled too.
 */
private const val MIRROR_CANCEL_GRACE_MILLIS = 1000L

/**
 * Carries the attempt's deferred from `tryMirrorWithinBudget` to the `HttpResponseReceived` hook
 * on the same call.
 */
private val MirrorAnsweredKey = AttributeKey<CompletableDeferred<Unit>>("S3BridgeMirrorAnswered")

const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"
const val TRANSPORT_HEADER = "X-Vault-Transport"
/**
 * Every bridge answer carries this header and value, which marks the response as bridged.
 */
const val TRANSPORT_VALUE = "s3-bridge"

/** Bridge leg: failures are returned as outcomes so the caller can fall back. */
private suspend fun tryBridge(
    transport: S3BridgeTransport,
    call: BridgeCall,
): BridgeOutcome = try {
    val answer = transport.execute(call)
    // A bridge answer is credited whatever its HTTP status. Only exceptions count against the
    // route.
    transport.route.onBridgeAnswer()
    logBridge(DiagnosticLevel.INFO, "S3 bridge: ${call.op.wireName} → ${answer.status}", reason = null)
    BridgeOutcome(answer, null)
} catch (e: CancellationException) {
    // Cancellation is rethrown before the generic catch, so a cancelled turn is never counted as a
    // bridge failure.
    throw e
} catch (e: S3BridgeRejectedException) {
    // a refusal does not count against the bridge route
    logBridge(
        DiagnosticLevel.WARNING,
        "S3 bridge: ${call.op.wireName} refused, trying the domain",
        e.reason,
    )
    BridgeOutcome(null, e)
} catch (e: S3BridgeUnavailableException) {
    // pacing reasons are not a sign that the bridge is down
    if (e.reason !in NEUTRAL_UNAVAILABLE_REASONS) transport.route.onBridgeFailed()
    logBridge(
        DiagnosticLevel.WARNING,
        "S3 bridge: ${call.op.wireName} failed, trying the domain",
        e.reason,
    )
    BridgeOutcome(null, e)
} catch (e: Exception) {
    // Any unexpected exception counts as a bridge failure and is logged with the fixed reason
    // "error".
    transport.route.onBridgeFailed()
    logBridge(
        DiagnosticLevel.WARNING,
        "S3 bridge: ${call.op.wireName} failed, trying the domain",
        "error",
    )
    BridgeOutcome(null, e)
}

/** The most informative of the legs' failures: when nobody answers, the fallback chain reports why. */
private fun chainFailure(domain: Throwable?, mirror: Throwable?, bridge: Throwable?): Throwable {
    // Priority is domain, then bridge, then mirror. With no domain failure, a bridge error X and a
    // mirror error Y, X is thrown with Y suppressed. With all three null, a fresh IOException is
    // thrown.
    val primary = domain ?: bridge ?: mirror ?: IOException("S3 bridge: no route answered")
    // The identity filter matters because `addSuppressed` throws when a throwable is asked to
    // suppress itself.
    listOfNotNull(mirror, bridge).filter { it !== primary }.forEach(primary::addSuppressed)
    return primary
}

/** Domain leg: the request sent to the real host instead of the direct endpoint. */
private suspend fun Send.Sender.tryDomain(request: HttpRequestBuilder): ExistingOutcome {
    // With no direct-endpoint attribute, the request's own protocol, host and port are reused, so
    // the domain leg resends to the same target.
    val direct = request.attributes.getOrNull(DirectEndpointAttributeKey)
        ?: DirectEndpoint(
            protocol = request.url.protocol,
            host = request.url.host,
            port = request.url.port,
        )
    val forDomain = HttpRequestBuilder().apply {
        takeFrom(request)
        // Dropping the endpoint attribute makes `viaMirror()` false for the copy. The probe-failed
        // flag is later read by `tryExisting` when it classifies failures.
        attributes.remove(DirectEndpointAttributeKey)
        attributes.put(DirectProbeFailedAttributeKey, Unit)
        url.protocol = direct.protocol
        url.host = direct.host
        url.port = direct.port
    }
    return try {
        ExistingOutcome(proceed(forDomain), null, false)
    } catch (e: CancellationException) {
        // A cancellation that unwraps to a non-cancellation cause is a wrapped request failure and
        // becomes an outcome. A real cancellation is rethrown.
        if (e.unwrapCancellationException() is CancellationException) throw e
        ExistingOutcome(null, e, false)
    } catch (e: Exception) {
        ExistingOutcome(null, e, false)
    }
}

/** Sends the request as is; only transport failures become an outcome, anything else is rethrown. */
private suspend fun Send.Sender.tryExisting(request: HttpRequestBuilder): ExistingOutcome {
    val viaMirror = request.viaMirror()
    return try {
        ExistingOutcome(proceed(request), null, viaMirror)
    } catch (e: Throwable) {
        // Only failures that the policy deems transport failures become outcomes that allow
        // fallback. HTTP-level and other errors propagate to the caller.
        if (!S3FallbackPolicy.isTransportFailure(e, request.attributes.contains(DirectProbeFailedAttributeKey))) {
            throw e
        }
        ExistingOutcome(null, e, viaMirror)
    }
}

/**
 * Mirror attempt limited to [MIRROR_ATTEMPT_BUDGET_MILLIS] until a response
 * arrives; an exhausted budget cancels the attempt and reports it as expired.
 */
private suspend fun Send.Sender.tryMirrorWithinBudget(request: HttpRequestBuilder): ExistingOutcome {
    // Completes on whichever comes first: a received response through the monitoring hook, or the
    // attempt finishing with or without an exception.
    val answered = CompletableDeferred<Unit>()
    // A copy, so the deferred attribute and the cancellable job never touch the caller's request.
    val attempt = HttpRequestBuilder().takeFrom(request).apply {
        attributes.put(MirrorAnsweredKey, answered)
    }
    val attemptJob = attempt.executionContext
    return try {
        coroutineScope {
            val inFlight = async {
                // `runCatching` keeps a failed attempt from cancelling the scope, and completing
                // `answered` lets a fast failure end the wait early.
                runCatching { tryExisting(attempt) }.also { answered.complete(Unit) }
            }
            // Once a response has arrived within the budget, `inFlight` is awaited with no limit.
            // Its stored failure, if any, is rethrown here.
            if (withTimeoutOrNull(MIRROR_ATTEMPT_BUDGET_MILLIS) { answered.await() } != null) {
                return@coroutineScope inFlight.await().getOrThrow()
            }
            // If the caller was cancelled during the wait, this throws rather than reporting the
            // mirror as expired.
            currentCoroutineContext().ensureActive()
            val expired = MirrorBudgetExpiredException()
            // The attempt is cancelled with the expiry as its cause, so the request sees why it
            // was stopped.
            attemptJob.cancel(CancellationException(expired.message, expired))
            if (withTimeoutOrNull(MIRROR_CANCEL_GRACE_MILLIS) { inFlight.join() } == null) {
                inFlight.cancel()
            }
            logBridge(DiagnosticLevel.WARNING, "S3 bridge: mirror silent for 3000 ms, trying the bridge", reason = null)
            // The outcome is marked as mirror-tried with no call, which sends `bridgedThenDomain`
            // on to its next leg.
            ExistingOutcome(null, expired, true)
        }
    } catch (cause: CancellationException) {
        // Cancelling the attempt's job keeps the mirror request from outliving a cancelled turn.
        attemptJob.cancel(cause)
        throw cause
    } finally {
        (attemptJob as? CompletableJob)?.complete()
    }
}

/**
 * Bridge first, then (when [mirrorSkipped]) a budgeted mirror attempt, then
 * the real domain.
 * [mirrorSkipped]: the request targets the mirror, which was not tried for
 * this turn yet.
 */
private suspend fun Send.Sender.bridgedThenDomain(
    transport: S3BridgeTransport,
    request: HttpRequestBuilder,
    call: BridgeCall,
    existing: ExistingOutcome?,
    mirrorSkipped: Boolean = false,
): HttpClientCall {
    val viaBridge = tryBridge(transport, call)
    viaBridge.answer?.let { return answerAsCall(request, it) }
    // The mirror is retried only for requests that targeted it and skipped it at the start, after
    // the bridge failed.
    val widened = if (mirrorSkipped) tryMirrorWithinBudget(request) else null
    if (widened != null && widened.call != null && !widened.fallsBack()) {
        transport.route.onDirectAnswer()
        return widened.call
    }
    // At most one of the two is non-null: `existing` comes only from callers that leave
    // `mirrorSkipped` false.
    val acted = existing ?: widened
    // The domain leg always runs once neither the bridge nor the mirror gave a final answer.
    val viaDomain = tryDomain(request)
    viaDomain.call?.let {
        transport.route.onDirectAnswer()
        return it
    }
    // an earlier mirror answer wins over the chain's failure
    return acted?.call ?: throw chainFailure(
        domain = viaDomain.failure,
        mirror = acted?.failure,
        bridge = viaBridge.failure,
    )
}

/** Force-only mode: the bridge answers or the turn fails. */
private suspend fun bridgedOnly(
    transport: S3BridgeTransport,
    request: HttpRequestBuilder,
    call: BridgeCall,
): HttpClientCall {
    val bridge = tryBridge(transport, call)
    // Without an answer, the bridge's own exception is thrown, or a generic IOException when none
    // was recorded.
    return bridge.answer?.let { answerAsCall(request, it) }
        ?: throw (bridge.failure ?: IOException("S3 bridge: no answer"))
}

/** Turns a bridge answer into a regular client call through a mock engine. */
private suspend fun answerAsCall(request: HttpRequestBuilder, answer: BridgeAnswer): HttpClientCall {
    // A null body becomes an empty byte array, and then no Content-Type header is set.
    val body = answer.body?.encodeToByteArray() ?: ByteArray(0)
    val headers = Headers.build {
        append(TRANSPORT_HEADER, TRANSPORT_VALUE)
        if (answer.body != null) {
            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        }
        // Retry-After is copied only when the bridge answer carries one.
        answer.retryAfter?.let { append(HttpHeaders.RetryAfter, it) }
    }
    val client = HttpClient(MockEngine {
        respond(body, HttpStatusCode.fromValue(answer.status), headers)
    }) {
        // `expectSuccess = false` returns bridged 4xx and 5xx statuses as calls instead of
        // throwing, just like a direct response would.
        expectSuccess = false
        install(ContentNegotiation) {
            // Shares `networkJson` so that `body()` on a bridged call decodes like a normal one.
            json(networkJson)
        }
    }
    // Method and URL are copied so that `call.request` reflects the original request.
    return client.request {
        method = request.method
        url.takeFrom(request.url)
    }.call
}

private fun logBridge(level: DiagnosticLevel, message: String, reason: String?) {
    DiagnosticLog.log(
        level,
        DiagnosticCategory.API,
        message,
        reason?.let { mapOf("reason" to it) } ?: emptyMap(),
    )
}

private fun HttpRequestBuilder.viaMirror(): Boolean = attributes.contains(DirectEndpointAttributeKey)

/** The bridge view of this request, or null when its body is neither text, bytes nor empty. */
fun HttpRequestBuilder.toOutgoingApiCall(): OutgoingApiCall? {
    // TextContent is sent as its text, and byte content is decoded as UTF-8. Any other body
    // returns null, which makes the interceptor pass the request through as a non-bridge call.
    val serializedBody = when (val content = body) {
        is TextContent -> content.text
        is ByteArrayContent -> content.bytes().decodeToString()
        is OutgoingContent.NoContent -> null
        else -> return null
    }
    // Query parameters become key-to-value-list pairs. Only the PARAM_HEADERS names present on the
    // request are copied, and missing device headers become empty strings.
    return OutgoingApiCall(
        method,
        url.encodedPath,
        url.parameters.entries().map { it.key to it.value },
        S3BridgeOp.PARAM_HEADERS.mapNotNull { name -> headers[name]?.let { name to it } }.toMap(),
        headers[HttpHeaders.Authorization],
        headers[IDEMPOTENCY_KEY_HEADER],
        BridgeDevice(
            headers[DEVICE_ID_HEADER] ?: "",
            headers[DEVICE_NAME_HEADER] ?: "",
            headers[DEVICE_OS_HEADER] ?: "",
            headers[APP_VERSION_HEADER] ?: "",
        ),
        serializedBody,
    )
}

/**
 * Header names read from the request when filling `BridgeDevice`.
 */
private const val DEVICE_ID_HEADER = "X-Device-Id"
private const val DEVICE_NAME_HEADER = "X-Device-Name"
private const val DEVICE_OS_HEADER = "X-Device-OS"
private const val APP_VERSION_HEADER = "X-App-Version"
