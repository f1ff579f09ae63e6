@file:JvmName("CountryProviderKt")

package com.brivofen.data.network.proxy

/**
 * Normalizes a raw locale string to a bare lowercase two-letter region, or null.
 *
 * Splits on `,`, keeps the part after any `_` (so "en_US" yields "us") and takes the first two-letter alphabetic token;
 * input without such a token, like a 3-digit numeric geo ID, yields null.
 */
internal fun normalizeIsoCountry(raw: String?): String? = raw
    ?.split(',')
    ?.map { it.substringAfterLast('_').trim() }
    ?.firstOrNull { it.length == 2 && it.all(Char::isLetter) }
    ?.lowercase()
