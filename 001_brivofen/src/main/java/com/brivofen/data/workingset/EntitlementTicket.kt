package com.brivofen.data.workingset

import com.brivofen.crypto.decodeBase64UrlOrNull
import com.brivofen.data.network.networkJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unverified read of the claims in a `vv1.`-prefixed entitlement ticket. The ticket's
 * trailing part is not checked here; a malformed value simply fails to parse.
 */
data class EntitlementTicket(
    /** `e` claim in unix seconds; `0` when absent. */
    val expiresAtEpochSeconds: Long,
    val isPremium: Boolean,
) {
    fun isExpiredAt(nowEpochSeconds: Long): Boolean =
        expiresAtEpochSeconds >= 1 && expiresAtEpochSeconds < nowEpochSeconds

    @Serializable
    private data class TicketClaims(
        @SerialName("e") val expiresAt: Long = 0,
        @SerialName("t") val tier: String? = null,
    )

    companion object {
        const val PREFIX = "vv1."
        private const val PART_COUNT = 3 // prefix, base64url claims, trailing part
        private const val TIER_PREMIUM = "premium"

        fun parse(raw: String): EntitlementTicket? {
            if (!raw.startsWith(PREFIX)) return null
            val parts = raw.split('.')
            if (parts.size != PART_COUNT) return null
            val claimsJson = decodeBase64UrlOrNull(parts[1])?.decodeToString() ?: return null
            val claims = runCatching {
                networkJson.decodeFromString<TicketClaims>(claimsJson)
            }.getOrNull() ?: return null
            return EntitlementTicket(
                expiresAtEpochSeconds = claims.expiresAt,
                isPremium = claims.tier?.trim()?.lowercase() == TIER_PREMIUM,
            )
        }
    }
}
