/*
 * Checks user-entered site targets, either domain suffixes or IPv4/IPv6 addresses with an optional
 * prefix length, by parsing the text by hand. isValidIpTarget splits off the prefix, picks the
 * IPv6 or IPv4 parser by whether a colon is present, rejects the unspecified address, then bounds
 * the prefix by that family's bit width.
 */
package com.brivofen.data.settings

/**
 * Validates site-based routing targets without allocating platform-owned network objects.
 */
internal object SiteTargetSyntax {
    private const val MAX_DOMAIN_LENGTH = 253
    private const val MAX_IP_TARGET_LENGTH = 49
    private const val MAX_PREFIX_DIGITS = 3
    private const val IPV4_PARTS = 4
    private const val MAX_OCTET_DIGITS = 3
    private const val MAX_OCTET = 255
    private const val IPV4_BITS = 32
    private const val IPV6_BITS = 128
    private const val IPV6_GROUPS = 8
    private const val IPV6_MAX_HALVES = 2
    private const val IPV4_IN_IPV6_GROUPS = 2
    private const val MAX_HEXTET_DIGITS = 4
    private const val IPV4_UNSPECIFIED = "0.0.0.0"
    private const val IPV6_UNSPECIFIED = "::"

    fun isValidDomainSuffix(value: String): Boolean {
        return value.length <= MAX_DOMAIN_LENGTH &&
            DOMAIN_REGEX.matches(value) &&
            !IPV4_REGEX.matches(value)
    }

    fun isValidIpTarget(value: String): Boolean {
        if (value.isEmpty() || value.length > MAX_IP_TARGET_LENGTH) return false

        val slash = value.indexOf('/')
        if (slash >= 0 && value.indexOf('/', slash + 1) >= 0) return false

        val address = if (slash < 0) value else value.substring(0, slash)
        val isV6 = address.contains(':')
        val addressOk = if (isV6) isIpv6Address(address) else isIpv4Address(address)
        if (!addressOk || address == IPV4_UNSPECIFIED || address == IPV6_UNSPECIFIED) {
            return false
        }

        if (slash < 0) return true
        val bits = parsePrefixLength(value.substring(slash + 1), if (isV6) IPV6_BITS else IPV4_BITS)
        return bits != null && bits > 0
    }

    private fun parsePrefixLength(raw: String, maxBits: Int): Int? {
        if (raw.isEmpty() || raw.length > MAX_PREFIX_DIGITS) return null
        // Checking digits first keeps toInt from throwing; three digits cap the value at 999.
        if (!raw.all { it in '0'..'9' }) return null
        val number = raw.toInt()
        return number.takeIf { it <= maxBits }
    }

    private fun isIpv4Address(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == IPV4_PARTS && parts.all(SiteTargetSyntax::isOctet)
    }

    private fun isOctet(part: String): Boolean {
        return part.isNotEmpty() &&
            part.length <= MAX_OCTET_DIGITS &&
            (part.length == 1 || part[0] != '0') &&
            part.all { it in '0'..'9' } &&
            part.toInt() <= MAX_OCTET
    }

    private fun isIpv6Address(value: String): Boolean {
        if (value.contains('%')) return false

        val halves = value.split("::")
        // "a::b::c" splits into three halves and fails.
        if (halves.size > IPV6_MAX_HALVES) return false

        val compressed = halves.size == IPV6_MAX_HALVES
        val head = if (halves[0].isNotEmpty()) halves[0].split(':') else emptyList()
        val tail = if (compressed && halves[1].isNotEmpty()) halves[1].split(':') else emptyList()
        val groups = head + tail
        val embeddedIpv4 = groups.lastOrNull()?.contains('.') == true
        if (embeddedIpv4 && !isIpv4Address(groups.last())) return false

        val hextets = if (embeddedIpv4) groups.dropLast(1) else groups
        // An empty group left by a lone colon, as in ":1::", fails isHextet.
        if (hextets.any { !isHextet(it) }) return false
        val used = hextets.size + if (embeddedIpv4) IPV4_IN_IPV6_GROUPS else 0
        return if (compressed) used < IPV6_GROUPS else used == IPV6_GROUPS
    }

    private fun isHextet(value: String): Boolean {
        return value.isNotEmpty() &&
            value.length <= MAX_HEXTET_DIGITS &&
            value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }

    /**
     * At least two lowercase labels, each starting and ending with a letter or digit, with hyphens
     * only inside.
     */
    private val DOMAIN_REGEX = Regex(
        "^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$",
    )
    private val IPV4_REGEX = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
}
