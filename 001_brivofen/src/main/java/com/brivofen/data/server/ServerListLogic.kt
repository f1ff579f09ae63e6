package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * Picks the server for one-tap connect: the first unlocked non-whitelist server,
 * else the first unlocked non-WebSocket server, else the first unlocked server,
 * else the first server of the list.
 */
fun List<VpnServer>.tappableServer(): VpnServer? =
    firstOrNull { !it.locked && !it.isWhitelist }
        ?: firstOrNull { !it.locked && !it.isWebSocket }
        ?: firstOrNull { !it.locked }
        ?: firstOrNull()

/**
 * Separator between the country and the city in [VpnServer.country]
 * (`"$country - $city"`).
 */
private const val COUNTRY_CITY_SEPARATOR = " - "

/** The country part of a server's name — everything before the city (see [COUNTRY_CITY_SEPARATOR]). */
private fun countryKeyOf(country: String): String {
    // Only a separator after at least one character splits the name, so a name starting with the
    // separator keeps the whole string instead of an empty key. "Germany - Berlin" gives
    // "Germany".
    val sepIdx = country.indexOf(COUNTRY_CITY_SEPARATOR)
    return if (sepIdx > 0) country.substring(0, sepIdx) else country
}

/**
 * Filters by the search query then sorts according to [sortOrder]. A-to-Z and Z-to-A
 * order by the displayed (localized) country name; By Ping and By Load order by
 * lowest latency / lowest load first, then by the localized country name.
 * [localizedCountry] maps a stored country name to the user's language;
 * [localizedOrNull] returns the localized name of a stored country, or null when absent.
 *
 * A query matches the start of any word of the stored country and city, not only the
 * start of the whole string. The localized country name is matched additionally.
 */
fun buildServerDisplayList(
    servers: List<VpnServer>,
    query: String,
    sortOrder: SortOrder,
    localizedCountry: (String) -> String,
    localizedOrNull: (String) -> String?,
): List<VpnServer> {
    // Trimmed so a blank query keeps every server and a trailing space does not stop word-prefix
    // matching.
    val q = query.trim()
    val filtered = if (q.isEmpty()) {
        servers
    } else {
        servers.filter {
            // Only the country has a localized form to match; the city is matched as stored.
            matchesPrefix(it.country, q, localizedOrNull) || wordStartsWith(it.city, q)
        }
    }
    return when (sortOrder) {
        SortOrder.A_TO_Z -> filtered.sortedWith(compareBy { localizedCountry(it.country) })
        SortOrder.Z_TO_A -> filtered.sortedWith(compareByDescending { localizedCountry(it.country) })
        // Servers without a latency sort after all measured ones; equal latencies fall back to the
        // localized name.
        SortOrder.BY_PING -> filtered.sortedWith(
            compareBy(
                { it.latencyMs ?: Int.MAX_VALUE },
                { localizedCountry(it.country) }
            )
        )
        // Locked servers and out-of-range loads have no display load, so they sort last.
        SortOrder.BY_LOAD -> filtered.sortedWith(
            compareBy(
                { it.getDisplayLoadPercent() ?: Int.MAX_VALUE },
                { localizedCountry(it.country) }
            )
        )
    }
}

/**
 * Groups a server list by country (see [CountryGroup]) for the country-level
 * server list. The first server of each group supplies the shared flag, and the
 * distinct city count is reported instead of the cities themselves.
 */
fun List<VpnServer>.toCountryGroups(): List<CountryGroup> =
    groupBy { countryKeyOf(it.country) }.map { (country, countryServers) ->
        CountryGroup(
            country = country,
            flag = countryServers.first().flag,
            cityCount = countryServers.map { it.city }.toSet().size,
            servers = countryServers
        )
    }

/**
 * True when [prefix] matches the stored [text] directly (as a word start — see
 * [wordStartsWith]) or matches the localized name returned by [localizedOrNull].
 */
private fun matchesPrefix(
    text: String,
    prefix: String,
    localizedOrNull: (String) -> String?,
): Boolean {
    if (wordStartsWith(text, prefix)) return true
    // Looked up only when the stored name does not match; a null lookup means no match.
    val s = localizedOrNull(text)
    return s != null && wordStartsWith(s, prefix)
}

/**
 * True when [prefix] matches the start of the whole [text] or the start of any of its
 * words, ignoring case. Words are split on ' ', '-' and '/', so both a leading city
 * (`"Minsk - Belarus"`) and a leading country (`"Germany"`, `"South Korea"`,
 * `"Frankfurt/M - Germany"`) are found.
 */
private fun wordStartsWith(
    text: String,
    prefix: String,
): Boolean = text.startsWith(prefix, ignoreCase = true) ||
        text.splitToSequence(' ', '-', '/').any { it.startsWith(prefix, ignoreCase = true) }
