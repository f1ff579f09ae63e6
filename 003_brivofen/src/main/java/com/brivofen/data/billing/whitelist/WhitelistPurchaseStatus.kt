/*
 * Turns free-form status text into one fixed state, so callers branch on five cases instead of
 * strings.
 */
package com.brivofen.data.billing.whitelist

/**
 * Normalized purchase status parsed from the backend's wire value.
 */
internal enum class WhitelistPurchaseStatus {
    PENDING,

    ACTIVE,

    REFUNDED,

    FAILED,

    /** Unrecognized wire value. */
    UNKNOWN,
    ;

    internal companion object {
        /**
         * Trims and lowercases before matching, so " Active " gives ACTIVE, while any other text
         * falls to UNKNOWN.
         */
        fun fromWire(raw: String): WhitelistPurchaseStatus =
            when (raw.trim().lowercase()) {
                "active" -> ACTIVE
                "pending" -> PENDING
                "refunded" -> REFUNDED
                "failed" -> FAILED
                else -> UNKNOWN
            }
    }
}
