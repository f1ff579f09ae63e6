/*
 * Lists idempotency-key formats with their wire names and checks whether a key has a format's
 * shape.
 */
package com.brivofen.data.network.s3bridge

import kotlin.io.encoding.Base64
import kotlin.text.Regex

public enum class IdemFormat(public val wireName: String) {
    /** No idempotency key; accepts nothing. */
    NONE(""),

    /** Unpadded base64url that decodes to exactly 32 bytes. */
    B64URL32("b64url32"),

    /** Canonical lowercase UUID. */
    UUID("uuid");

    /** Whether [key] is acceptable for this format (shape check, not the flip gate). */
    public fun accepts(key: String): Boolean = when (this) {
        NONE -> false
        B64URL32 -> {
            // Padding is forbidden here, and a padded key or a bad character makes decode throw;
            // runCatching turns that into null so the key is rejected rather than failing the
            // call.
            val decoded = runCatching {
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).decode(key)
            }.getOrNull()
            // 32 bytes need exactly 43 unpadded characters; a null decode also fails this test.
            decoded?.size == 32
        }
        UUID -> CANONICAL_UUID.matches(key)
    }

    private companion object {
        /** Decoded length of a [B64URL32] key in bytes. */
        const val B64URL32_BYTES: Int = 32

        /**
         * Anchored and lowercase-only, so an uppercase UUID is rejected.
         */
        val CANONICAL_UUID = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
        )
    }
}
