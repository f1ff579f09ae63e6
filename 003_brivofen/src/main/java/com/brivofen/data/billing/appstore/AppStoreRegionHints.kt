/*
 * Supplies the App Store country and time zone hints and cleans each one before it may be sent.
 * Both cleaners trim their input and return null for anything outside their pattern, so a missing
 * or malformed value becomes null rather than an error.
 */
package com.brivofen.data.billing.appstore

/**
 * The App Store's region signals: the Storefront country code and the device's
 * own time zone.
 *
 * Both values go out only after passing [storefrontParameterOf] /
 * [timeZoneParameterOf].
 */
interface AppStoreRegionHints {
    /** The alpha-3 code of the current Storefront, or null when it is not known. */
    suspend fun storefrontCountryCode(): String?

    /** The device's time zone id, or null when the platform reports none. */
    fun timeZoneIdentifier(): String?
}

private val STOREFRONT_PARAMETER = Regex("^[A-Z]{3}$")

/** Accepts a three-letter country code, trimmed and upper-cased; anything else gives null. */
fun storefrontParameterOf(raw: String?): String? {
    // Trimming and upper-casing come first, so " gbr " becomes GBR and passes; a two-letter code
    // still fails.
    val candidate = raw?.trim()?.uppercase()
    return if (candidate != null && STOREFRONT_PARAMETER.matches(candidate)) candidate else null
}

private val TIME_ZONE_PARAMETER = Regex("^[A-Za-z0-9_.-]{1,64}$")

/** TZDB ids carry a `/` between Area and Location (`Asia/Dubai`); the outgoing
 *  spelling maps the separator to a `.` so the id fits a single-segment grammar.
 *  `.` and `..` alone are refused. */
fun timeZoneParameterOf(raw: String?): String? {
    // The replacement runs before matching, so Asia/Dubai becomes Asia.Dubai and passes, while
    // Etc/GMT+3 fails on the plus sign.
    val candidate = raw?.trim()?.replace('/', '.')
    return if (
        candidate != null
        && TIME_ZONE_PARAMETER.matches(candidate)
        && candidate != "."
        && candidate != ".."
    ) {
        candidate
    } else {
        null
    }
}
