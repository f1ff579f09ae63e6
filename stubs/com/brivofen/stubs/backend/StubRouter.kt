// Stand-in for the backend API's HTTP front: routes requests to the areas' handlers, checks the
// bearer token on authenticated routes and answers in the backend's JSON error envelope.
package com.brivofen.stubs.backend

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.URLDecoder

/** One group of endpoints; each area registers its routes in [register]. */
interface StubArea {
    fun register(router: StubRouter, backend: StubBackend)
}

/** A request as a handler sees it: path parameters, query, body, and the account of its token. */
class StubCall(
    val exchange: HttpExchange,
    val params: Map<String, String>,
    /** Set on authenticated routes; null on public ones. */
    val account: StubAccount?,
) {
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }

    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JsonObject = Json.parseToJsonElement(body).jsonObject
}

class StubReply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(element: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            StubReply(status, element.toString(), headers)

        /** The backend's `{"error":{code,message}}` envelope. */
        fun error(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()) =
            json(buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }, status, headers)
    }
}

class StubRouter(private val accounts: StubAccounts) {
    private class Route(val method: String, val segments: List<String>, val authenticated: Boolean, val handler: (StubCall) -> StubReply)

    private val routes = mutableListOf<Route>()

    /** [path] like `api/v1/servers/{id}/config`; a `{name}` segment matches any one segment. */
    fun route(method: String, path: String, authenticated: Boolean, handler: (StubCall) -> StubReply) {
        routes += Route(method, path.trim('/').split('/'), authenticated, handler)
    }

    fun get(path: String, authenticated: Boolean = false, handler: (StubCall) -> StubReply) = route("GET", path, authenticated, handler)

    fun post(path: String, authenticated: Boolean = false, handler: (StubCall) -> StubReply) = route("POST", path, authenticated, handler)

    fun handle(exchange: HttpExchange) {
        try {
            val reply = runCatching { dispatch(exchange) }
                .getOrElse { StubReply.error(400, "BAD_REQUEST", it.message ?: it.toString()) }
            // The gateway echoes the request id on every answer.
            exchange.requestHeaders.getFirst("X-Request-ID")?.let { exchange.responseHeaders.add("X-Request-ID", it) }
            if (reply.body.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json")
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = reply.body.encodeToByteArray()
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): StubReply {
        val segments = exchange.requestURI.path.trim('/').split('/')
        val matching = routes.filter { it.segments.size == segments.size && match(it.segments, segments) != null }
        val route = matching.firstOrNull { it.method == exchange.requestMethod }
            ?: return if (matching.isEmpty()) StubReply.error(404, "NOT_FOUND", "No such endpoint")
            else StubReply.error(405, "METHOD_NOT_ALLOWED", "Method not allowed")
        val account = if (route.authenticated) {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            accounts.accountFor(token)?.also { accounts.noteDevice(it, exchange) }
                ?: return StubReply.error(401, "UNAUTHORIZED", "Invalid or missing authorization token")
        } else null
        return route.handler(StubCall(exchange, match(route.segments, segments)!!, account))
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        val params = mutableMapOf<String, String>()
        pattern.zip(segments).forEach { (p, s) ->
            if (p.startsWith('{') && p.endsWith('}')) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }
}
