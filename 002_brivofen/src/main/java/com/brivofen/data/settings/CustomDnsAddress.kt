package com.brivofen.data.settings

object CustomDnsAddress {
    private const val MAX_LENGTH = 2048
    private const val MAX_PORT = 65535

    // Matches a '%' that is not followed by two hex digits.
    private val BAD_ESCAPE = Regex("%(?![0-9a-fA-F]{2})")

    fun normalize(input: String): String? {
        val value = input.trim()
        if (!validText(value)) return null
        val scheme = scheme(value)
        if (scheme == null && value.contains("://")) return null
        val rest = scheme?.let { value.substringAfter("://") } ?: value
        val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        val suffix = rest.substring(authority.length)
        if (!validSuffix(scheme, authority, suffix, rest)) return null
        val (host, port) = hostPort(authority, allowBareIpv6 = scheme == null) ?: return null

        // Without a scheme only an IP literal is accepted; a domain name passes only with https or
        // tcp given.
        if (!SiteTargetSyntax.isValidIpTarget(host) && (scheme == null ||
                    !SiteTargetSyntax.isValidDomainSuffix(host.lowercase()))
        ) return null

        // IPv6 hosts are bracketed again so the port colon stays unambiguous, and only other hosts
        // are lowercased.
        val formatted = if (':' in host) "[$host]" else host.lowercase()
        val portText = port?.let { ":$it" }.orEmpty()
        return (scheme ?: "tcp") + "://" + formatted + portText + suffix
    }

    private fun scheme(value: String): String? =
        when {
            value.startsWith("https://", ignoreCase = true) -> "https"
            value.startsWith("tcp://", ignoreCase = true) -> "tcp"
            else -> null
        }

    private fun validText(value: String): Boolean = value.isNotEmpty() &&
            value.length <= MAX_LENGTH &&
            value.none { it.isWhitespace() || Character.isISOControl(it) }

    private fun validSuffix(scheme: String?, authority: String, suffix: String, rest: String): Boolean {
        if ('@' in authority || '#' in suffix || '\\' in rest) {
            return false
        }
        // A path or query is allowed only for https, so a tcp or schemeless address must end at
        // the authority.
        return (scheme == "https" || suffix.isEmpty()) && !BAD_ESCAPE.containsMatchIn(suffix)
    }

    private fun hostPort(value: String, allowBareIpv6: Boolean): Pair<String, Int?>? {
        val host = when {
            value.startsWith('[') -> {
                val end = value.indexOf(']')
                if (end < 0) return null
                val host = value.substring(1, end)
                if (':' !in host) return null
                val suffix = value.substring(end + 1)
                if (suffix.isNotEmpty() && !suffix.startsWith(':')) return null
                // For example, "[::1]:53" gives host "::1" and port text "53", and "[::1]" gives a
                // null port.
                Pair(host, suffix.takeIf(String::isNotEmpty)?.drop(1))
            }

            // An unbracketed IPv6 address carries no port.
            value.count { it == ':' } > 1 -> {
                if (!allowBareIpv6) return null
                Pair(value, null)
            }

            else -> Pair(value.substringBefore(':'), value.takeIf { ':' in it }?.substringAfter(':'))
        }

        val portText = host.second
        val port = portText?.toIntOrNull()
        return if (portText != null && !validPort(portText, port)) {
            null
        } else {
            host.first to port
        }
    }

    /**
     * The digit check rejects text such as "+53", which toIntOrNull alone would accept.
     */
    private fun validPort(text: String, port: Int?): Boolean = text.all { it in '0'..'9' } &&
            port in 1..MAX_PORT
}
