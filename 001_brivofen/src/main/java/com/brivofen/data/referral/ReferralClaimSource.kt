package com.brivofen.data.referral

/**
 * Where the captured code came from, with its wire value.
 */
enum class ReferralClaimSource(val wire: String) {
    /** Play Install Referrer. */
    PLAY_REFERRER("play_referrer"),

    /** App Links invite URL. */
    APP_LINK("app_link"),

    /** Custom-scheme invite link. */
    LINK("link"),

    /** Entered by the user. */
    MANUAL("manual"),
}
