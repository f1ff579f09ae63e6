/*
 * Enumerates the store pricing phases and parses their wire tokens, mapping anything unrecognized
 * to null rather than failing.
 */
package com.brivofen.data.billing

/**
 * The store pricing phase a subscription purchase ran on (wire values in [fromWire]).
 */
enum class StoreOfferPhase {
    /** Full-price base plan phase. */
    BASE,

    /** Discounted introductory phase. */
    INTRODUCTORY,

    /** The free-trial phase. */
    FREE_TRIAL,

    /** A proration charge. */
    PRORATION,

    /** A promotional phase. */
    PROMOTIONAL,
    ;

    /**
     * Tokens are trimmed and lowercased first, so " Free_Trial " gives FREE_TRIAL. "trial", "" and
     * null all give null.
     */
    companion object {
        /** Null / blank / unrecognized tokens → null. */
        fun fromWire(raw: String?): StoreOfferPhase? = when (raw?.trim()?.lowercase().orEmpty()) {
            "base" -> BASE
            "introductory" -> INTRODUCTORY
            "free_trial" -> FREE_TRIAL
            "proration" -> PRORATION
            "promotional" -> PROMOTIONAL
            else -> null
        }
    }
}
