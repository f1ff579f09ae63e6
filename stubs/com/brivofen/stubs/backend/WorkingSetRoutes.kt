// Stand-in for the backend's working-set endpoints: `POST api/v1/working-set/token`,
// `GET api/v1/working-set` and the public `GET api/v1/sub/{token}`. The working set is built per
// call from the server list of [ServerRoutes] for the calling account: a `vv1.` ticket (claims
// `e` expiry, `t` tier, signed with a key held in memory) and vless/hysteria2 links for the servers
// the account may use. Fetches beyond [limitPerMinute] per account answer 429 with a Retry-After.
package com.brivofen.stubs.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class WorkingSetRoutes : StubArea {
    @Volatile
    var limitPerMinute = 30

    /** Working-set fetches that reached the endpoints, answered or refused. */
    val fetches = AtomicInteger()

    /** Subscription tokens issued: token to account id. */
    val tokens = ConcurrentHashMap<String, Long>()

    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val served = mutableMapOf<Long, ArrayDeque<Long>>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private lateinit var whitelist: WhitelistRoutes
    private lateinit var backend: StubBackend

    override fun register(router: StubRouter, backend: StubBackend) {
        this.backend = backend
        val servers = backend.area<ServerRoutes>()
        whitelist = backend.area()
        router.post("api/v1/working-set/token", authenticated = true) { call ->
            val id = call.account!!.id
            val token = tokens.entries.firstOrNull { it.value == id }?.key
                ?: UUID.randomUUID().toString().replace("-", "").also { tokens[it] = id }
            StubReply.json(buildJsonObject { put("success", true); putJsonObject("data") { put("token", token) } })
        }
        router.get("api/v1/working-set", authenticated = true) { call -> serve(call.account!!.id, servers) }
        router.get("api/v1/sub/{token}") { call ->
            val id = tokens[call.params["token"]] ?: return@get StubReply.error(404, "NOT_FOUND", "Unknown token")
            serve(id, servers)
        }
    }

    private fun serve(account: Long, routes: ServerRoutes): StubReply {
        fetches.incrementAndGet()
        val now = System.currentTimeMillis()
        val wait = synchronized(served) {
            val window = served.getOrPut(account) { ArrayDeque() }
            while (window.isNotEmpty() && now - window.first() >= WINDOW_MS) window.removeFirst()
            if (window.size >= limitPerMinute) (WINDOW_MS - (now - window.first()) + 999) / 1000
            else null.also { window.addLast(now) }
        }
        if (wait != null) return StubReply.error(429, "RATE_LIMITED", "Too many working-set fetches", mapOf("Retry-After" to "$wait"))
        val premium = backend.isPremium(account)
        val seconds = now / 1000
        val document = buildJsonObject {
            put("version", 1)
            put("issued_at", seconds)
            put("ticket", ticket(account, premium, seconds + TICKET_TTL_SECONDS))
            put("snapshot_id", "snap-${routes.servers.size}")
            put("order_rev", seconds)
            putJsonArray("hot") {
                routes.servers.filter { premium || it.str("tier") == "free" }.forEach { s -> add(node(account, s)) }
            }
            putJsonArray("cold") {}
            put("whitelist_quota", whitelist.quota(account))
        }
        val payload = b64.encodeToString(document.toString().encodeToByteArray())
        return StubReply.json(buildJsonObject { put("success", true); putJsonObject("data") { put("payload", payload) } })
    }

    /** The node's links, with the same per-account credentials the server config endpoint hands out. */
    private fun node(account: Long, s: JsonObject): JsonObject {
        val id = s.str("server_id")
        val uuid = UUID.nameUUIDFromBytes("$account:$id".encodeToByteArray()).toString()
        val ip = s.str("ip_address")
        val sni = s.str("sni")
        return buildJsonObject {
            put("server_id", id)
            put("country", s.str("country_code").lowercase())
            put("tier", s.str("tier"))
            put("vless", "vless://$uuid@$ip:${s.str("port")}?type=tcp&security=reality&pbk=${s.str("public_key")}" +
                "&sid=${s.str("short_id")}&sni=$sni&fp=chrome&flow=xtls-rprx-vision#${s.str("city")}")
            put("hysteria2", "hysteria2://$uuid@$ip:${s.str("hy2_port")}/?sni=$sni#${s.str("city")}")
        }
    }

    private fun ticket(account: Long, premium: Boolean, expires: Long): String {
        val claims = b64.encodeToString(
            buildJsonObject { put("a", account); put("e", expires); put("t", if (premium) "premium" else "free") }
                .toString().encodeToByteArray(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return "vv1.$claims." + b64.encodeToString(mac.doFinal("vv1.$claims".encodeToByteArray()))
    }

    private fun JsonObject.str(name: String) = this[name]!!.jsonPrimitive.content

    private companion object {
        const val WINDOW_MS = 60_000L
        const val TICKET_TTL_SECONDS = 7 * 24 * 3600L
    }
}
