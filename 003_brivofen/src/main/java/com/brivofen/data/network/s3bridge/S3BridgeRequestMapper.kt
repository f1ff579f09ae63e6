/*
 * Turns an outgoing API call into a BridgeCall, or returns null when any part falls outside what
 * the matched operation allows, and can serialize an accepted call as JSON bytes. map first routes
 * by method and path to an S3BridgeOp. It then merges query, header and path values into one
 * parameter map, and checks the bearer token, JSON body, device fields and idempotency key in
 * turn, stopping at the first failure. encodeRequest takes an accepted BridgeCall plus a request
 * id, timestamp and ticket key and writes a single JSON object.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.http.HttpMethod
import io.ktor.http.decodeURLPart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object S3BridgeRequestMapper {
    fun map(call: OutgoingApiCall): BridgeCall? {
        val (op, routeParams) = route(call.method, call.encodedPath) ?: return null
        val queryParams = queryParams(op, call.query) ?: return null
        // On duplicate keys the right-hand map wins, so a path capture overrides a header value,
        // which in turn overrides a query value.
        val params = queryParams + headerParams(op, call.paramHeaders) + routeParams
        if (op.pathParams.any { params[it].isNullOrEmpty() }) return null
        val token = when {
            op.needsToken -> userToken(call.authorization) ?: return null
            else -> null
        }
        val body = when {
            // An op that takes a body still accepts a missing one, while an op without a body
            // rejects any non-empty one.
            op.hasBody && call.body.isNullOrEmpty() -> null
            op.hasBody -> jsonObjectBody(call.body) ?: return null
            call.body.isNullOrEmpty() -> null
            else -> return null
        }
        if (!validDevice(call.device)) return null
        // A key that fails the op's format, or any key sent on a non-idempotent op, is dropped
        // rather than failing the whole call.
        val idem = if (op.idempotent) call.idempotencyKey?.takeIf(op.idemFormat::accepts) else null
        return BridgeCall(op, params, token, idem, call.device, body)
    }

    private fun route(method: HttpMethod, encodedPath: String): Pair<S3BridgeOp, Map<String, String>>? {
        val path = encodedPath.ifEmpty { "/" }
        val matched = S3BridgeOp.entries
            .filter { it.method == method }
            .firstNotNullOfOrNull { op -> op.pathRegex.matchEntire(path)?.let { op to it } }
            ?: return null
        // Decode each capture (rejecting malformed ones), then require the identifier charset.
        val decoded = matched.second.groupValues.drop(1).map { raw ->
            runCatching { raw.decodeURLPart() }
                .getOrNull()?.takeIf { it.validParamValue() }
        }
        // One bad capture rejects the call outright, because no other op is tried after the first
        // regex match.
        if (decoded.any { it == null }) return null
        return matched.first to matched.first.pathParams.zip(decoded.filterNotNull()).toMap()
    }

    private fun queryParams(
        op: S3BridgeOp,
        query: List<Pair<String, List<String>>>,
    ): Map<String, String>? {
        val map = mutableMapOf<String, String>()
        query.forEach { (name, values) ->
            val value = values.singleOrNull()
            if (
                value == null ||
                name in op.pathParams ||
                name !in op.queryParams ||
                !value.validParamValue()
            ) {
                return null
            }
            map[name] = value
        }
        return map
    }

    /**
     * Unlike a bad query value, a header with an invalid value is skipped instead of rejecting the
     * call.
     */
    private fun headerParams(op: S3BridgeOp, headers: Map<String, String>): Map<String, String> =
        op.headerParams.entries
            .mapNotNull { (header, param) ->
                headers[header]
                    ?.takeIf { it.validParamValue() }
                    ?.let { param to it }
            }
            .toMap()

    private fun String.validParamValue(): Boolean {
        // Only the exact values "." and ".." are excluded, so "a..b" still passes the 1 to 64
        // character check.
        return PARAM_VALUE.matches(this) && this != "." && this != ".."
    }

    private fun userToken(authorization: String?): String? {
        authorization ?: return null
        // The prefix match is case-sensitive, so "bearer x" is refused.
        return authorization
            .takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")
            ?.takeIf { USER_TOKEN.matches(it) }
    }

    private fun jsonObjectBody(body: String?): JsonObject? {
        // The limit counts UTF-8 bytes, 14 * 1024 = 14336, so 5000 three-byte characters (15000
        // bytes) fail even though the string length is only 5000.
        if (body.isNullOrEmpty() || body.encodeToByteArray().size > MAX_BODY_BYTES) return null
        return try {
            // A valid JSON array or string still parses, but it is not a JsonObject, so it yields
            // null just like a parse error.
            bodyJson.parseToJsonElement(body) as? JsonObject
        } catch (e: Throwable) {
            null
        }
    }

    private fun validDevice(device: BridgeDevice): Boolean {
        return listOf(device.id, device.name, device.os, device.appVersion).all {
            // The limit counts bytes rather than characters, so 128 two-byte characters already
            // reach 256; characters below space and DEL are refused.
            it.encodeToByteArray().size <= MAX_DEVICE_TEXT && it.none { char -> char < ' ' || char == DELETE_CHAR }
        }
    }

    fun encodeRequest(call: BridgeCall, rid: String, timestamp: Long, ticketKey: String): ByteArray =
        buildJsonObject {
            put("v", 1)
            put("rid", rid)
            put("op", call.op.wireName)
            put("ts", timestamp)
            put("ticket", ticketKey)
            call.token?.let { put("token", it) }
            call.idem?.let { put("idem", it) }
            putJsonObject("device") {
                put("id", call.device.id)
                put("name", call.device.name)
                put("os", call.device.os)
                put("app_version", call.device.appVersion)
            }
            if (call.params.isNotEmpty()) {
                putJsonObject("params") {
                    // Sorting the keys makes params come out in the same order for the same input,
                    // whatever the map's iteration order.
                    call.params.toSortedMap().forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                }
            }
            call.body?.let { put("body", it) }
        }.toString().encodeToByteArray()

    private val PARAM_VALUE = Regex("^[A-Za-z0-9_.:-]{1,64}$")
    private val USER_TOKEN = Regex("^bcg_(live|test)_[0-9A-Za-z]{22}$")
    private val bodyJson = Json { isLenient = false }
    private const val MAX_BODY_BYTES = 14 * 1024
    private const val MAX_DEVICE_TEXT = 256
    private const val DELETE_CHAR = '\u007f'
}
