/*
 * Turns a raw state string into one fixed set of subscription states, so callers compare enum
 * values rather than text.
 */
package com.brivofen.data.billing

/**
 * Normalized subscription state. [Companion.fromWire] maps the lowercase wire strings,
 * falling back to [UNKNOWN].
 */
enum class StoreSubscriptionState {
    ACTIVE,
    IN_GRACE_PERIOD,
    ON_HOLD,
    PAUSED,
    CANCELED,
    EXPIRED,
    PENDING,
    IN_BILLING_RETRY,
    REVOKED,
    UNKNOWN,
    ;

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Active " yields ACTIVE; null, blank or
         * unmatched spellings such as "cancelled" become UNKNOWN.
         */
        fun fromWire(raw: String?): StoreSubscriptionState =
            when (raw?.trim()?.lowercase()) {
                "active" -> ACTIVE
                "in_grace_period" -> IN_GRACE_PERIOD
                "on_hold" -> ON_HOLD
                "paused" -> PAUSED
                "canceled" -> CANCELED
                "expired" -> EXPIRED
                "pending" -> PENDING
                "in_billing_retry" -> IN_BILLING_RETRY
                "revoked" -> REVOKED
                else -> UNKNOWN
            }
    }
}
