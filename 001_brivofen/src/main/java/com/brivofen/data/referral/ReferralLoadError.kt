package com.brivofen.data.referral

/** Type de défaillance du chargement du parrainage. */
enum class ReferralLoadError {
    /**
     * Only failure kinds are listed; a successful load has no entry.
     */
    NETWORK,

    SERVER,

    RATE_LIMITED,
}
