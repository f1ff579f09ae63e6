// Stand-in for the backend's server endpoints: the detailed server list (from servers.json beside
// this file), per-server connect configs (xray, hysteria2, and the bypass, xdrive and masque legs)
// and their release, multi-hop countries/connect/disconnect, and OpenFlux nodes and channels.
// Sessions, routes and channels are kept in memory per account.
package com.brivofen.stubs.backend

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ServerRoutes(
    file: File = File(System.getProperty("stub.servers") ?: "stubs/com/brivofen/stubs/backend/servers.json"),
) : StubArea {
    val servers: List<JsonObject> = Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }

    /** The premium mark: accounts tests treat as paid; [StubBackend.isPremium] counts them with the rest. */
    val premiumAccounts: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Open config sessions: session id to (account, server). */
    val sessions = ConcurrentHashMap<String, Pair<Long, String>>()

    /** Open multi-hop routes: route id to account. */
    val routes = ConcurrentHashMap<String, Long>()

    /** The OpenFlux channel each account holds. */
    val channels = ConcurrentHashMap<Long, JsonObject>()
    private val channelIds = AtomicLong(0)

    private lateinit var backend: StubBackend

    override fun register(router: StubRouter, backend: StubBackend) {
        this.backend = backend
        router.get("api/v1/servers/detailed-list", authenticated = true) { call -> detailedList(call) }
        router.get("api/v1/servers/{id}/config", authenticated = true) { call -> config(call) }
        router.route("DELETE", "api/v1/servers/{id}/config", authenticated = true) { call ->
            val session = call.json()["session_id"]?.jsonPrimitive?.content
            val held = session?.let { sessions[it] }
            if (held == null || held.first != call.account!!.id || held.second != call.params["id"]) {
                return@route StubReply.error(404, "NOT_FOUND", "No such session")
            }
            sessions.remove(session)
            StubReply.json(buildJsonObject { put("success", true) })
        }
        router.get("api/v1/multihop/countries", authenticated = true) { call ->
            val premium = isPremium(call)
            StubReply.json(buildJsonObject {
                putJsonArray("countries") {
                    servers.groupBy { it.str("country_code") }.forEach { (cc, rows) ->
                        val open = rows.count { premium || it.str("tier") == "free" }
                        add(buildJsonObject {
                            put("country_code", cc)
                            put("available_count", open)
                            put("locked_count", rows.size - open)
                        })
                    }
                }
            })
        }
        router.post("api/v1/multihop/connect", authenticated = true) { call -> multiHopConnect(call) }
        router.route("DELETE", "api/v1/multihop/routes/{id}", authenticated = true) { call ->
            if (routes[call.params["id"]] != call.account!!.id) {
                return@route StubReply.error(404, "NOT_FOUND", "No such route")
            }
            routes.remove(call.params["id"])
            StubReply.json(buildJsonObject { put("status", "disconnected") })
        }
        router.get("api/v1/openflux/nodes", authenticated = true) { _ ->
            StubReply.json(buildJsonObject {
                put("success", true)
                putJsonArray("data") {
                    servers.forEach {
                        add(buildJsonObject {
                            put("server_id", it.str("server_id"))
                            put("country_code", it.str("country_code"))
                            put("city", it.str("city"))
                            put("available", it.str("status") == "online")
                        })
                    }
                }
            })
        }
        router.get("api/v1/openflux/channel", authenticated = true) { call ->
            val held = channels[call.account!!.id] ?: return@get StubReply.error(404, "OPENFLUX_CHANNEL_NOT_FOUND", "No channel")
            StubReply.json(buildJsonObject { put("success", true); put("data", held) })
        }
        router.route("DELETE", "api/v1/openflux/channel", authenticated = true) { call ->
            channels.remove(call.account!!.id)
            StubReply.json(buildJsonObject { put("success", true) })
        }
        router.post("api/v1/openflux/channel", authenticated = true) { call ->
            val id = call.json()["server_id"]?.jsonPrimitive?.content
            val server = servers.firstOrNull { it.str("server_id") == id }
                ?: return@post StubReply.error(404, "SERVER_NOT_FOUND", "No such node")
            val channel = channel(server, generation = 1)
            channels[call.account!!.id] = channel
            StubReply.json(buildJsonObject { put("success", true); put("data", channel) })
        }
        router.post("api/v1/openflux/channel/rotate", authenticated = true) { call ->
            val held = channels[call.account!!.id] ?: return@post StubReply.error(404, "OPENFLUX_CHANNEL_NOT_FOUND", "No channel")
            val server = servers.first { it.str("server_id") == held.str("server_id") }
            val channel = channel(server, generation = held["generation"]!!.jsonPrimitive.int + 1)
            channels[call.account.id] = channel
            StubReply.json(buildJsonObject { put("success", true); put("data", channel) })
        }
    }

    private fun isPremium(call: StubCall) = backend.isPremium(call.account!!.id)

    private fun detailedList(call: StubCall): StubReply {
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val premium = isPremium(call)
        val page = servers.drop(offset).take(limit)
        return StubReply.json(buildJsonObject {
            put("success", true)
            putJsonObject("data") {
                putJsonArray("servers") {
                    page.forEach { s ->
                        add(buildJsonObject {
                            listOf("server_id", "country_code", "location", "city", "ip_address", "tier", "status")
                                .forEach { put(it, s.str(it)) }
                            put("latitude", s["latitude"]!!.jsonPrimitive.double)
                            put("longitude", s["longitude"]!!.jsonPrimitive.double)
                            put("features", s["features"]!!)
                            putJsonObject("load_info") { put("load_percentage", s["load"]!!.jsonPrimitive.double) }
                            putJsonArray("protocols") { add(buildJsonObject { put("port", s.int("port")) }) }
                            put("locked", !premium && s.str("tier") != "free")
                            put("whitelist_bypass", s.bool("whitelist_bypass"))
                            put("xdrive", s.bool("xdrive"))
                        })
                    }
                }
                put("total_count", servers.size)
                put("has_more", offset + page.size < servers.size)
            }
        })
    }

    private fun config(call: StubCall): StubReply {
        val account = call.account!!.id
        val server = servers.firstOrNull { it.str("server_id") == call.params["id"] }
            ?: return StubReply.error(404, "SERVER_NOT_FOUND", "No such server")
        if (server.str("tier") != "free" && !isPremium(call)) {
            return StubReply.error(403, "PREMIUM_REQUIRED", "This server needs a premium plan")
        }
        val leg = call.query["leg"]
        if ((leg == "bypass" && !server.bool("whitelist_bypass")) || (leg == "xdrive" && !server.bool("xdrive"))) {
            return StubReply.error(404, "PROTOCOL_UNAVAILABLE", "This server has no $leg leg")
        }
        val id = server.str("server_id")
        val uuid = UUID.nameUUIDFromBytes("$account:$id".encodeToByteArray()).toString()
        val session = UUID.randomUUID().toString()
        sessions[session] = account to id
        val protocol = if (leg == null) call.query["protocol"] ?: "hysteria2" else "xray"
        val connection = when (leg) {
            "xdrive" -> buildJsonObject {
                put("uuid", uuid)
                put("encryption", "none")
                put("remote_folder", "sessions/$session")
                putJsonObject("s3") {
                    put("endpoint", "http://${server.str("ip_address")}:9000")
                    put("region", "local")
                    put("bucket", "xdrive-$id")
                    put("access_key", "key-$account")
                    put("secret_key", uuid.replace("-", ""))
                }
            }
            "masque" -> buildJsonObject {
                put("server", server.str("ip_address"))
                put("port", server.int("port"))
                put("sni", server.str("sni"))
                put("path", "/masque")
                put("user", "u$account")
                put("pass", uuid)
                putJsonArray("alpn") { add("h2") }
            }
            else -> if (protocol == "xray") buildJsonObject {
                put("server", server.str("ip_address"))
                put("port", server.int("port"))
                put("uuid", uuid)
                put("public_key", server.str("public_key"))
                put("short_id", server.str("short_id"))
                put("sni", server.str("sni"))
                put("flow", "xtls-rprx-vision")
                put("fingerprint", "chrome")
            } else buildJsonObject {
                put("server_address", server.str("ip_address"))
                put("port", server.int("hy2_port"))
                put("password", uuid)
                put("sni", server.str("sni"))
                put("insecure", false)
            }
        }
        return StubReply.json(buildJsonObject {
            put("success", true)
            putJsonObject("data") {
                put("server_id", id)
                put("protocol", protocol)
                leg?.let { put("leg", it) }
                put("session_id", session)
                put("connection", connection)
            }
        })
    }

    private fun multiHopConnect(call: StubCall): StubReply {
        val body = call.json()
        val premium = isPremium(call)
        fun pick(cc: String?) = servers.firstOrNull {
            it.str("country_code").equals(cc, ignoreCase = true) && (premium || it.str("tier") == "free")
        }
        val entry = pick(body["entry_country"]?.jsonPrimitive?.content)
        val exit = pick(body["exit_country"]?.jsonPrimitive?.content)
        if (entry == null || exit == null) return StubReply.error(404, "NO_SERVERS_AVAILABLE", "No server open in that country")
        val protocol = body["protocol"]?.jsonPrimitive?.content ?: "hysteria2"
        val routeId = UUID.randomUUID().toString()
        routes[routeId] = call.account!!.id
        val password = UUID.nameUUIDFromBytes("${call.account.id}:$routeId".encodeToByteArray()).toString()
        fun hy2(s: JsonObject) = buildJsonObject {
            put("server_address", s.str("ip_address"))
            put("port", s.int("hy2_port"))
            put("password", password)
            put("sni", s.str("sni"))
            put("insecure", false)
        }
        fun xray(s: JsonObject) = buildJsonObject {
            put("server", s.str("ip_address"))
            put("port", s.int("port"))
            put("uuid", password)
            put("public_key", s.str("public_key"))
            put("short_id", s.str("short_id"))
            put("sni", s.str("sni"))
        }
        return StubReply.json(buildJsonObject {
            put("route_id", routeId)
            putJsonObject("entry_server") { put("server_id", entry.str("server_id")) }
            putJsonObject("exit_server") { put("server_id", exit.str("server_id")) }
            if (protocol == "xray") {
                put("entry_xray_connection", xray(entry))
                put("exit_xray_connection", xray(exit))
            } else {
                put("entry_connection", hy2(entry))
                put("exit_connection", hy2(exit))
            }
            put("protocol", protocol)
        })
    }

    private fun channel(server: JsonObject, generation: Int) = buildJsonObject {
        put("channel_id", channelIds.incrementAndGet())
        put("server_id", server.str("server_id"))
        put("country_code", server.str("country_code"))
        put("city", server.str("city"))
        put("generation", generation)
        put("status", "active")
        put("node_state", "ready")
        putJsonObject("config") {
            put("secret", UUID.randomUUID().toString())
            put("context", "ctx-$generation")
            putJsonArray("transports") {
                add(buildJsonObject { put("type", "direct"); put("dial", "${server.str("ip_address")}:${server.int("port")}") })
            }
        }
    }

    private fun JsonObject.str(name: String) = this[name]!!.jsonPrimitive.content
    private fun JsonObject.int(name: String) = this[name]!!.jsonPrimitive.int
    private fun JsonObject.bool(name: String) = this[name]!!.jsonPrimitive.boolean
}
