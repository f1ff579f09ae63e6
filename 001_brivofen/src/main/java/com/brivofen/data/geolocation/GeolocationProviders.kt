/*
 * Turns raw response bodies from several geolocation services into GeolocationInfo, pairing each
 * service's name and URL with a parser for its format. Cloudflare trace text is scanned line by
 * line. The JSON bodies go through decode and are then checked against the service's own error
 * flag. Every parser ends in withIdentity, which rejects a missing IP or country and uppercases
 * the country code.
 */
package com.brivofen.data.geolocation

import com.brivofen.data.network.networkJson
import kotlinx.serialization.decodeFromString

/**
 * Geolocation providers, unified into parsers of a raw GET body. Two tiers:
 *
 *  - [FAST_PROVIDERS] carries both the IP and the country (Cloudflare
 *    cdn-cgi/trace), reached once by IP address and once by host name.
 *  - [ENRICH_PROVIDERS] adds coordinates (lat/lon) on top of IP and country.
 */
val FAST_PROVIDERS: List<IpLookupProvider> = listOf(
    IpLookupProvider("cf-trace-ip", "https://1.1.1.1/cdn-cgi/trace", ::parseCloudflareTrace),
    IpLookupProvider("cf-trace-host", "https://www.cloudflare.com/cdn-cgi/trace", ::parseCloudflareTrace),
)

val ENRICH_PROVIDERS: List<IpLookupProvider> = listOf(
    IpLookupProvider("geojs", "https://get.geojs.io/v1/ip/geo.json", ::parseGeoJs),
    IpLookupProvider("ipwhois", "https://ipwho.is/", ::parseIpWhoIs),
    IpLookupProvider("ipapi", "https://ipapi.co/json/", ::parseIpApiCo),
)

/** cdn-cgi/trace: `key=value` lines, only `loc` + `ip` are useful here. */
private fun parseCloudflareTrace(body: String): GeolocationInfo? {
    var ip: String? = null
    var loc: String? = null
    body.lineSequence().forEach { line ->
        val eq = line.indexOf('=')
        // A line with no '=' (index -1) or with an empty key (index 0) is skipped.
        if (eq <= 0) return@forEach
        // The key is the text before the first '=', so "loc=US" matches "loc" with value "US"; a
        // repeated key overwrites the earlier value.
        when (line.substring(0, eq)) {
            "ip" -> ip = line.substring(eq + 1).trim()
            "loc" -> loc = line.substring(eq + 1).trim()
        }
    }
    // The trace's loc value is used as the country code; this tier never fills in coordinates.
    return withIdentity(ip, loc) { ipValue, countryCode ->
        GeolocationInfo(ipValue, countryCode)
    }
}

private fun parseIpWhoIs(body: String): GeolocationInfo? {
    val response = decode<IpWhoIsResponse>(body) ?: return null
    // Only an explicit false rejects the body; a missing success field passes.
    if (response.success == false) return null
    return withIdentity(response.ip, response.countryCode) { ip, countryCode ->
        GeolocationInfo(ip, countryCode, response.latitude, response.longitude)
    }
}

private fun parseGeoJs(body: String): GeolocationInfo? {
    val response = decode<GeoJsResponse>(body) ?: return null
    return withIdentity(response.ip, response.countryCode) { ip, countryCode ->
        GeolocationInfo(
            ip,
            countryCode,
            response.latitude?.toDoubleOrNull(),
            response.longitude?.toDoubleOrNull(),
        )
    }
}

private fun parseIpApiCo(body: String): GeolocationInfo? {
    val response = decode<GeolocationResponse>(body) ?: return null
    if (response.error == true) return null
    return withIdentity(response.ip, response.countryCode) { ip, countryCode ->
        GeolocationInfo(ip, countryCode, response.latitude, response.longitude)
    }
}

/**
 * Any exception thrown while decoding becomes null, so a malformed body makes the calling parser
 * return null.
 */
private inline fun <reified T> decode(body: String): T? = try {
    networkJson.decodeFromString<T>(body)
} catch (_: Throwable) {
    null
}

private inline fun withIdentity(
    ip: String?,
    countryCode: String?,
    build: (String, String) -> GeolocationInfo,
): GeolocationInfo? {
    // A blank value counts as missing, so an IP of " " yields null even when coordinates are
    // present.
    if (ip.isNullOrBlank() || countryCode.isNullOrBlank()) return null
    // uppercase() is locale-independent, so "us" always becomes "US".
    return build(ip, countryCode.uppercase())
}
