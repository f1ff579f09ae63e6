package com.brivofen.data.network.proxy

/**
 * Detects the user's region as a lowercase ISO 3166-1 alpha-2 country code (e.g. "nl").
 * Returns "" when unknown.
 */
interface CountryProvider {
    /**
     * The return type is non-null, so an unknown region must come back as "".
     */
    fun isoCountry(): String
}
