/*
 * Decodes URL-safe Base64 with or without padding, returning null instead of throwing on malformed
 * input.
 */
package com.brivofen.crypto

import kotlin.io.encoding.Base64

fun decodeBase64UrlOrNull(value: String): ByteArray? =
    runCatching {
        Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(value)
    }.getOrNull()
