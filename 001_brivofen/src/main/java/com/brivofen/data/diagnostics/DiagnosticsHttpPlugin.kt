package com.brivofen.data.diagnostics

import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.utils.unwrapCancellationException
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

/**
 * Records each HTTP exchange to [DiagnosticLog] — METHOD + PATH TEMPLATE,
 * status, elapsed time, the sanitized correlation ID, and host class.
 * Inert while the toggle is OFF (a single flag read per request).
 *
 * Never logged:
 * - the URL QUERY;
 * - request/response BODIES;
 * - headers other than the correlation ID.
 *
 * Hosts ending in [MIRROR_HOST_SUFFIX] are labeled `mirror`; everything else
 * reports the literal host.
 */
internal val DiagnosticsHttpPlugin = createClientPlugin("DiagnosticsHttpPlugin") {
    on(Send) { request ->
        val started = TimeSource.Monotonic.markNow()
        try {
            val call = proceed(request)
            // The flag is read after the call completes, so a request in flight when the toggle
            // changes follows the new value.
            if (DiagnosticLog.enabled.value) {
                val url = request.url.build()
                val status = call.response.status.value
                val fields = linkedMapOf(
                    "host" to hostLabel(url.host),
                    "ms" to started.elapsedNow().inWholeMilliseconds.toString(),
                )
                requestLabel(
                    sent = request.headers["X-Request-ID"],
                    echoed = call.response.headers["X-Request-ID"],
                )?.let { fields["request"] = it }
                DiagnosticLog.log(
                    level = levelOf(status),
                    category = DiagnosticCategory.API,
                    message = "${request.method.value} ${pathTemplate(url.encodedPath)} → $status",
                    fields = fields,
                )
            }
            call
        } catch (cause: Throwable) {
            // Cancellations, including wrapped ones, are rethrown without being logged as
            // failures.
            if (DiagnosticLog.enabled.value && cause.unwrapCancellationException() !is CancellationException) {
                val url = request.url.build()
                val fields = linkedMapOf(
                    "host" to hostLabel(url.host),
                    "ms" to started.elapsedNow().inWholeMilliseconds.toString(),
                    // Class name only — never the message, which could
                    // embed a URL.
                    "error" to (cause.unwrapCancellationException()::class.simpleName ?: "Throwable"),
                )
                // No response exists here, so only the ID the request carried can be used.
                requestLabel(request.headers["X-Request-ID"], null)?.let { fields["request"] = it }
                DiagnosticLog.log(
                    level = DiagnosticLevel.ERROR,
                    category = DiagnosticCategory.API,
                    message = "${request.method.value} ${pathTemplate(url.encodedPath)} failed",
                    fields = fields,
                )
            }
            // The original throwable always propagates, so logging never changes the caller's
            // outcome.
            throw cause
        }
    }
}

// Longest correlation ID the sanitizer keeps.
private const val MAX_REQUEST_ID_CHARS = 32

// HTTP status classification thresholds.
private const val HTTP_CLIENT_ERROR_MIN = 400
private const val HTTP_SERVER_ERROR_MIN = 500

// Host suffix of the mirrors, logged as `mirror` instead of the exact host.
private const val MIRROR_HOST_SUFFIX = ".run.app"

/**
 * The one correlation ID to correlate on: the echoed header when present,
 * otherwise the ID the request carried, each reduced to ASCII letters and
 * digits. Null when the request carried none.
 */
private fun requestLabel(sent: String?, echoed: String?): String? {
    // Without a sent ID the result is null, even when the response echoes one.
    sent ?: return null
    // The echoed ID wins unless it sanitizes to empty; echoed "--" with sent "ab1" yields "ab1".
    return sequenceOf(echoed, sent).filterNotNull()
        .map { id -> id.filter { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }.take(MAX_REQUEST_ID_CHARS) }
        .firstOrNull { it.isNotEmpty() }
}

/**
 * For example, 503 gives ERROR, 404 gives WARNING, and 302 gives DEBUG.
 */
private fun levelOf(status: Int): DiagnosticLevel = when {
    status >= HTTP_SERVER_ERROR_MIN -> DiagnosticLevel.ERROR
    status >= HTTP_CLIENT_ERROR_MIN -> DiagnosticLevel.WARNING
    else -> DiagnosticLevel.DEBUG
}

/**
 * Host class for the log: mirrors collapse to `mirror`; every other host
 * reports the literal host.
 */
private fun hostLabel(host: String): String =
    if (host.endsWith(MIRROR_HOST_SUFFIX)) "mirror" else host

/**
 * Path TEMPLATE — identifiers (numeric, UUID, address literals, opaque or
 * mixed token-like) collapse to `{id}` so generated IDs never enter the
 * journal verbatim.
 */
internal fun pathTemplate(encodedPath: String): String {
    if (encodedPath.isEmpty()) return "/"
    // Split keeps empty segments, so slashes survive: "/users/42/" becomes "/users/{id}/".
    return encodedPath.split('/').joinToString("/") { segment ->
        val identifierLike = numericSegment.matches(segment) ||
            uuidSegment.matches(segment) ||
            (ipSegment.matches(segment) && segment.any(Char::isDigit)) ||
            opaqueSegment.matches(segment) ||
            mixedSegment.matches(segment)
        if (identifierLike) "{id}" else segment
    }
}

private val numericSegment = Regex("\\d+")
private val uuidSegment = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

// An IPv4/IPv6 literal: hex digits with at least one `.` or `:`. Only treated
// as an address when it also contains a digit.
private val ipSegment = Regex("[0-9a-fA-F:.]*[.:][0-9a-fA-F:.]*")

// A base64/base64url token segment (secrets embedded in paths).
private val opaqueSegment = Regex("[A-Za-z0-9_-]{24,}")

// Bounded identifier check for mixed tokens without catching ordinary long
// public route names such as `api-service-backend`.
private val mixedSegment = Regex("(?=.*\\d)[A-Za-z0-9_-]{8,}")
