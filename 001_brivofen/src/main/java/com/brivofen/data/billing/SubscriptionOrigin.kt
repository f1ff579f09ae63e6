package com.brivofen.data.billing

/**
 * Why premium exists for this user.
 *
 *  - [PAYMENT]     a paid subscription; also used when no origin is sent.
 *  - [ADMIN_GRANT] granted by an admin.
 *  - [REFERRAL]    premium earned by referring friends.
 *  - [OTHER]       catch-all for any origin value not recognised here.
 */
enum class SubscriptionOrigin {
    PAYMENT,
    ADMIN_GRANT,
    REFERRAL,
    /**
     * Unrecognised origin values fall here instead of failing the parse.
     */
    OTHER,
    ;

    /**
     * fromWire trims and lowercases first, so " Referral " maps to REFERRAL. Whitespace-only input
     * counts as missing.
     */
    companion object {
        /** Parses the backend's snake_case origin string; missing/blank → [PAYMENT], unknown → [OTHER]. */
        fun fromWire(raw: String?): SubscriptionOrigin =
            when (raw?.trim()?.lowercase().orEmpty()) {
                "admin_grant" -> ADMIN_GRANT
                "referral" -> REFERRAL
                "", "payment" -> PAYMENT
                else -> OTHER
            }
    }
}
