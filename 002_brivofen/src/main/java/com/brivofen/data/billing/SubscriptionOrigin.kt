package com.brivofen.data.billing

enum class SubscriptionOrigin {
    /**
     * PAYMENT is also what a null, empty or whitespace-only wire value becomes, because input is
     * trimmed first.
     */
    PAYMENT,
    ADMIN_GRANT,
    REFERRAL,
    TRIAL,
    OTHER;

    companion object {
        /** Missing or empty values count as [PAYMENT]; unrecognised ones as [OTHER]. */
        fun fromWire(raw: String?): SubscriptionOrigin = when (raw?.trim()?.lowercase().orEmpty()) {
            "payment", "" -> PAYMENT
            "admin_grant" -> ADMIN_GRANT
            "referral" -> REFERRAL
            "trial" -> TRIAL
            else -> OTHER
        }
    }
}
