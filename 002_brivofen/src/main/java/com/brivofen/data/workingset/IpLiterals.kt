package com.brivofen.data.workingset

/**
 * Canonical IP-literal recognition.
 *
 * This is not a general IP parser. An IPv4 literal keeps its octets as
 * written (leading zeros are rejected); an IPv6 literal is expanded to
 * eight groups, lowercased, with leading zeros trimmed. Zone-scoped and
 * IPv4-embedded IPv6 forms are rejected.
 */
object IpLiterals {
    private const val V4_TAG = "v4/"
    private const val V6_TAG = "v6/"
    private const val V4_OCTETS = 4
    private const val V4_OCTET_DIGITS = 3
    private const val V4_OCTET_MAX = 255
    private const val V6_GROUPS = 8
    private const val V6_GROUP_DIGITS = 4

    /** Canonical id (`v4/…` or `v6/…`) or null when [host] is no IP literal. */
    fun canonical(host: String): String? {
        // Surrounding brackets are stripped, so a bracketed IPv6 host parses like a bare one.
        val inner = host.trim().removePrefix("[").removeSuffix("]")
        return ipv4(inner) ?: ipv6(inner)
    }

    /** Two canonical ids are the same value only within one family. */
    fun sameFamily(a: String, b: String): Boolean = a.startsWith(V4_TAG) == b.startsWith(V4_TAG)

    private fun ipv4(text: String): String? {
        val parts = text.split(".")
        if (parts.size != V4_OCTETS || !parts.all { it.isOctet() }) return null
        // Octets with leading zeros are rejected, so the text as written is already canonical.
        return V4_TAG + parts.joinToString(".")
    }

    private fun String.isOctet(): Boolean =
        length in 1..V4_OCTET_DIGITS && all { it in '0'..'9' } &&
            (length == 1 || this[0] != '0') && toInt() <= V4_OCTET_MAX

    private fun ipv6(text: String): String? {
        if (':' !in text) return null
        // Zone ids and IPv4-embedded forms are not accepted.
        if (text.any { it == '.' || it == '%' }) return null
        val parts = text.split("::")
        val segments = when (parts.size) {
            // Without "::" all eight groups must be written out.
            1 -> hextets(text)?.takeIf { it.size == V6_GROUPS }
            2 -> hextets(parts[0])?.let { head ->
                hextets(parts[1])?.let { tail -> joined(head, tail) }
            }
            else -> null
        } ?: return null
        // Always eight groups with no "::" compression, so equal addresses give equal ids.
        return V6_TAG + segments.joinToString(":")
    }

    /** Validated, lowercased, leading-zero-trimmed hextets, or null. */
    private fun hextets(part: String): List<String>? {
        // An empty side of "::" adds no groups: "::1" has an empty head, "::" has both sides
        // empty.
        if (part.isEmpty()) return emptyList()
        val groups = part.split(":")
        return groups.takeIf { it.all { group -> group.isHextet() } }?.map { hextet ->
            val lower = hextet.lowercase()
            // "00AB" becomes "ab" and "0000" becomes "0".
            lower.trimStart('0').ifEmpty { "0" }
        }
    }

    private fun String.isHextet(): Boolean =
        length in 1..V6_GROUP_DIGITS && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    private fun joined(head: List<String>?, tail: List<String>?): List<String>? {
        // A null side counts as eight groups, which makes fill negative. Example: head [fe80] and
        // tail [1] give fill 6.
        val fill = V6_GROUPS - (head?.size ?: V6_GROUPS) - (tail?.size ?: V6_GROUPS)
        // "::" must stand for at least one zero group, so eight written groups plus "::" are
        // rejected.
        return if (head != null && tail != null && fill >= 1) {
            head + List(fill) { "0" } + tail
        } else null
    }
}
