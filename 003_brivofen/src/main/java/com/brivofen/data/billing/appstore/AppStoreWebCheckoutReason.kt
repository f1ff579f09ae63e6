/*
 * Maps the reason string from the wire onto a fixed set of values and gives each value a lowercase
 * name.
 */
package com.brivofen.data.billing.appstore

/**
 * Why the web checkout was offered. An unrecognised or absent value is UNKNOWN.
 */
enum class AppStoreWebCheckoutReason {
    STOREFRONT,
    GEOIP,
    TIMEZONE,
    UNKNOWN,
    ;

    /** Lowercase form of the name: `storefront` / `geoip` / `timezone` / `unknown`. */
    val journalName: String get() = name.lowercase()

    companion object {
        // The input is trimmed and lowercased first, so " GeoIP " gives GEOIP; null becomes empty
        // and, like any unlisted text, gives UNKNOWN.
        fun fromWire(raw: String?): AppStoreWebCheckoutReason =
            when (raw?.trim()?.lowercase().orEmpty()) {
                "storefront" -> STOREFRONT
                "geoip" -> GEOIP
                "timezone" -> TIMEZONE
                else -> UNKNOWN
            }
    }
}
