package com.brivofen.vpn

import com.brivofen.json.JSONArray
import com.brivofen.json.JSONObject

/**
 * The ping core's config for one real-delay round: per item a loopback HTTP inbound (Basic account
 * user/pass) routed to that item's outbound. Tags carry the item's ordinal, so a start error that
 * names an outbound tells which item the core refused.
 */
object RealDelayConfig {
    private const val INBOUND_TAG = "rd-in-"
    private const val OUTBOUND_TAG = "rd-out-"

    /** One item of a round: its [ordinal], how it is dialled and the loopback [port] of its inbound. */
    data class Item(val ordinal: Int, val params: DialParams, val port: Int)

    /** Whether the core can dial [params] at all: a known transport and a TLS handshake it can make. */
    fun isSupported(params: DialParams): Boolean = when (params) {
        is DialParams.Xray -> XrayParams.isSupportedTransport(params.params.transport)
        is DialParams.Hysteria2 -> !XrayOutbounds.requiresUnsupportedInsecureTls(params.params)
        is DialParams.Xdrive -> true
    }

    /** What the core would refuse in [params] before dialling (no address, id or a usable port), or null. */
    fun defectOf(params: DialParams): String? = when (params) {
        is DialParams.Xray -> when {
            params.params.serverAddress.isBlank() -> "no address"
            params.params.serverPort !in 1..65535 -> "bad port"
            params.params.uuid.isBlank() -> "no id"
            else -> null
        }
        is DialParams.Hysteria2 -> when {
            params.params.serverAddress.isBlank() -> "no address"
            params.params.serverPort !in 1..65535 -> "bad port"
            params.params.password.isBlank() -> "no password"
            else -> null
        }
        is DialParams.Xdrive -> when {
            params.params.s3Host.isBlank() -> "no address"
            params.params.uuid.isBlank() -> "no id"
            else -> null
        }
    }

    fun build(items: List<Item>, user: String, pass: String): String = JSONObject().apply {
        put("log", JSONObject().apply { put("loglevel", "warning") })
        put("inbounds", JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().apply {
                    put("tag", INBOUND_TAG + item.ordinal)
                    put("listen", "127.0.0.1")
                    put("port", item.port)
                    put("protocol", "http")
                    put("settings", JSONObject().apply {
                        put("accounts", JSONArray().put(JSONObject().apply { put("user", user); put("pass", pass) }))
                    })
                })
            }
        })
        put("outbounds", JSONArray().apply {
            items.forEach { item ->
                val tag = OUTBOUND_TAG + item.ordinal
                put(when (val params = item.params) {
                    is DialParams.Xray -> XrayOutbounds.buildVlessOutbound(tag, params.params)
                    is DialParams.Hysteria2 -> XrayOutbounds.buildHysteria2Outbound(tag, params.params)
                    is DialParams.Xdrive -> XrayOutbounds.buildXdriveOutbound(tag, params.params)
                })
            }
        })
        put("routing", JSONObject().apply {
            put("rules", JSONArray().apply {
                items.forEach { item ->
                    put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().put(INBOUND_TAG + item.ordinal))
                        put("outboundTag", OUTBOUND_TAG + item.ordinal)
                    })
                }
            })
        })
    }.toString()

    /** The ordinal of the outbound a core start error names, e.g. `… outbound config with tag rd-out-3`. */
    fun rejectedOrdinal(text: String): Int? =
        Regex("""outbound[^\n]*?\b${OUTBOUND_TAG}(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()

    /** Whether a core start error says a listen port was taken (POSIX and Windows wording). */
    fun isAddressInUse(text: String): Boolean =
        text.contains("address already in use", ignoreCase = true) ||
            text.contains("only one usage of each socket address", ignoreCase = true)
}
