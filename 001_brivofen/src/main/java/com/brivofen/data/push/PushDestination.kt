package com.brivofen.data.push

/**
 * Allowlisted deep-link targets the push layer may open. Anything outside
 * this set is clamped to [HOME].
 */
enum class PushDestination(val wire: String) {
    DEVICES("devices"),
    ACCOUNT_SECURITY("account_security"),
    SUBSCRIPTION("subscription"),
    REFERRALS("referrals"),
    HOME("home"),
    ;

    /**
     * Matching is exact and case-sensitive, so null, empty or differently-cased input all resolve
     * to HOME.
     */
    companion object {
        /** Resolves a wire value to a destination, or [HOME] when unknown/absent. */
        fun fromWire(raw: String?): PushDestination =
            entries.firstOrNull { it.wire == raw } ?: HOME
    }
}
