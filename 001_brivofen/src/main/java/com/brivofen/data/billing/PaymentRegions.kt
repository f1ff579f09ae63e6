package com.brivofen.data.billing

import com.brivofen.data.network.proxy.normalizeIsoCountry

/** The set of countries where local payments are allowed. */
object PaymentRegions {
    val ALLOWED: Set<String> = setOf("ru", "in")

    /**
     * The raw value is normalized before lookup, since ALLOWED holds only lowercase codes.
     */
    fun allows(rawCountry: String?): Boolean = normalizeIsoCountry(rawCountry) in ALLOWED
}
