package com.brivofen.data.network.proxy

import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem
import java.util.Locale

/**
 * System-locale region detection for the desktop JVM. Tries the Windows home region first,
 * then the Windows format country, the default locale, and finally the `user.country` and
 * `user.region` properties, each normalized via normalizeIsoCountry.
 */
internal class DesktopCountryProvider : CountryProvider {
    /**
     * The first source yielding a two-letter token wins. A three-digit numeric ID normalizes to
     * null, so the next source is tried. Off Windows, the format-country step always contributes
     * null.
     */
    override fun isoCountry(): String =
        normalizeIsoCountry(WindowsSystem.homeRegion())
            ?: normalizeIsoCountry(windowsFormatCountry())
            ?: normalizeIsoCountry(Locale.getDefault().country)
            ?: normalizeIsoCountry(System.getProperty("user.country"))
            ?: normalizeIsoCountry(System.getProperty("user.region"))
            ?: ""

    /** The platform `user.country.format` property on Windows; null elsewhere. */
    private fun windowsFormatCountry(): String? =
        if (!DesktopOs.isWindows()) null else System.getProperty("user.country.format")
}
