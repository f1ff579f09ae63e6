package com.brivofen.vpn

import com.brivofen.data.network.networkJson
import com.brivofen.data.openflux.OpenFluxChannel
import com.brivofen.data.openflux.OpenFluxTransport
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * What a plain OpenFlux config carries, made runnable: the
 * shared secret plus the ordered transport list. Two carrier
 * shapes ride in one channel:
 *
 *  - `type="direct"` = the core dials `dial` itself,
 *  - any other type (e.g. mailru) = the core is pointed at the
 *    transport's `url`.
 */
@Serializable
internal data class OpenFluxCoreSpec(
    /** Local SOCKS5 port the core listens on. */
    val socksPort: Int = SOCKS_PORT,
    /** Shared secret from the channel config. */
    val secret: String,
    val context: String,
    val negotiate: Boolean = true,
    val transports: List<OpenFluxTransport>,
) {
    /**
     * Hosts the usable transports reach: the mail.ru carrier domains when a
     * mailru transport is present plus the hosts of the direct dials, split
     * into names and literal IPs.
     */
    fun carrierRoute(): CarrierRoute {
        val usable = transports.filter { it.isUsable }
        val domains = if (usable.any { it.type == "mailru" }) MAILRU_DOMAINS else emptyList()
        // A dial with no colon is kept whole, and a null dial is dropped.
        val hosts = usable.filter { it.type == "direct" }.mapNotNull { it.dial?.substringBeforeLast(':') }
        // Brackets come off IPv6 dials, so "[::1]:443" yields "::1" once the port is cut.
        val (ips, names) = hosts.map { it.removePrefix("[").removeSuffix("]") }.partition { looksLikeIp(it) }
        return CarrierRoute((domains + names).distinct(), ips.distinct())
    }

    /**
     * The single config file for the in-process core. [keyFile]/[cookieFile]
     * are the only paths substituted. Returns null when any string carries
     * `#`/`;`/quote/newline: such a byte would be read as a comment or quote
     * and change the value on the way in, so we fail closed instead.
     */
    fun config(keyFile: String, cookieFile: String): String? {
        val header = buildList {
            add("Role" to "client")
            add("Inbound" to "socks5")
            add("Socks5" to "$LOOPBACK:$socksPort")
            add("EncryptionKeyFile" to keyFile)
            add("CookieStore" to cookieFile)
            if (context.isNotBlank()) add("SessionContext" to context)
        }
        // Filtered again because a spec built or decoded outside from() may hold unusable
        // transports.
        val sections = transports.filter { it.isUsable }.map { transport ->
            transport.type to buildList {
                add("Type" to transport.type)
                // Priorities of zero or below are written as 1.
                add("Priority" to transport.priority.coerceAtLeast(1).toString())
                if (transport.type == "direct") {
                    add("Dial" to transport.dial.orEmpty())
                } else {
                    add("URL" to transport.url.orEmpty())
                }
            }
        }
        val allValues = header.map { it.second } + sections.flatMap { (type, pairs) ->
            pairs.map { it.second } + type
        }
        // Reject anything the engine's parser could strip.
        if (allValues.any { v -> v.any { it in CONF_FORBIDDEN || it == '"' } }) return null
        return buildString {
            appendLine("[Interface]")
            for ((key, value) in header) appendLine("$key = $value")
            for ((type, pairs) in sections) {
                appendLine("")
                appendLine("[Transport \"$type\"]")
                for ((key, value) in pairs) appendLine("$key = $value")
            }
        }
    }

    companion object {
        const val ROOT_KEY = "vaultvpnWebSocketCore"
        const val SOCKS_PORT = 10818
        private const val LOOPBACK = "127.0.0.1"

        /** Carrier domains added to the route when a mailru transport is usable. */
        private val MAILRU_DOMAINS = listOf("mail.ru", "datacloudmail.ru")

        /** Characters the engine's value rules treat as a comment terminator or line
         *  break. A value carrying one would be altered in transit, so [config]
         *  refuses to emit it. */
        private const val CONF_FORBIDDEN = "#;\r\n"

        /**
         * Any colon marks IPv6. Otherwise digits with exactly three dots count as IPv4, with no
         * check of octet values, so "1.2.3" stays a name.
         */
        private fun looksLikeIp(value: String): Boolean =
            value.all { it.isDigit() || it == '.' }.let { pure -> pure && value.count { it == '.' } == IPV4_DOTS } || value.contains(':')

        private const val IPV4_DOTS = 3
        fun from(channel: OpenFluxChannel): OpenFluxCoreSpec? {
            val config = channel.config?.takeIf { channel.isUsable } ?: return null
            return OpenFluxCoreSpec(
                secret = config.secret,
                context = config.context,
                negotiate = config.negotiate,
                transports = config.transports.filter { it.isUsable },
            )
        }

        /**
         * Returns [configJson] with [spec] stored under [ROOT_KEY]; [extract]
         * reads it back.
         */
        fun embed(configJson: String, spec: OpenFluxCoreSpec): String {
            // Adding the pair replaces any spec already under the key. Input that is not a JSON
            // object throws here.
            val root = Json.parseToJsonElement(configJson) as JsonObject
            return JsonObject(root + (ROOT_KEY to networkJson.encodeToJsonElement(serializer(), spec))).toString()
        }

        /**
         * Split an OpenFlux config into the base JSON the protocol itself understands
         * and the spec, if the namespace is present.
         */
        fun extract(configJson: String): Pair<String, OpenFluxCoreSpec?> {
            // A substring test skips parsing for configs that cannot hold the key. A match inside
            // another value still parses, and the lookup then finds nothing.
            val root = if (configJson.contains(ROOT_KEY)) {
                runCatching { Json.parseToJsonElement(configJson) as JsonObject }.getOrNull()
            } else {
                null
            }
            val spec = root?.get(ROOT_KEY)?.let { element ->
                runCatching { networkJson.decodeFromJsonElement(serializer(), element) }.getOrNull()
            }
            // A root that cannot be parsed returns the config unchanged with no spec. A parsed
            // root always loses the key, even when the spec under it fails to decode.
            return if (root == null) configJson to null else JsonObject(root - ROOT_KEY).toString() to spec
        }
    }
}
