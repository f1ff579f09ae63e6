package com.brivofen.data.billing

import com.brivofen.data.network.proxy.normalizeIsoCountry

/**
 * Pure decision table shared by every purchase surface.
 *
 * Kept free of Android and KMP types.
 */
object PaymentRegions {

    /** Countries where the external payment route may be selectable. */
    val EXTERNAL_ALLOWED = setOf("ru")

    /**
     * Whether [rawCountry] may pay outside Google Play.
     *
     * [rawCountry] is passed through [normalizeIsoCountry] before the lookup.
     */
    fun allowsExternal(rawCountry: String?): Boolean =
        normalizeIsoCountry(rawCountry) in EXTERNAL_ALLOWED
}
