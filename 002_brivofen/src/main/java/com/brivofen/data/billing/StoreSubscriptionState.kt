/*
 * Names the lifecycle states a store can report for a subscription, and the companion's fromWire
 * turns raw wire text into one of them.
 */
package com.brivofen.data.billing

enum class StoreSubscriptionState {
    ACTIVE,
    IN_GRACE_PERIOD,
    ON_HOLD,
    PAUSED,
    CANCELED,
    EXPIRED,
    PENDING,
    UNKNOWN;

    /**
     * For example, " Canceled " is trimmed and lowercased to "canceled" and gives CANCELED, while
     * null becomes an empty string, matches no branch and gives UNKNOWN.
     */
    companion object {
        /** Maps the trimmed, case-insensitive wire value; anything unrecognised is [UNKNOWN]. */
        fun fromWire(raw: String?): StoreSubscriptionState = when (raw?.trim()?.lowercase().orEmpty()) {
            "active" -> ACTIVE
            "in_grace_period" -> IN_GRACE_PERIOD
            "on_hold" -> ON_HOLD
            "paused" -> PAUSED
            "canceled" -> CANCELED
            "expired" -> EXPIRED
            "pending" -> PENDING
            else -> UNKNOWN
        }
    }
}
