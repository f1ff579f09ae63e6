package com.brivofen.data.billing.googleplay

/** What the paywall knows about Google Play. */
sealed interface GooglePlayConfigState {
    /** Not asked yet. */
    data object Unknown : GooglePlayConfigState
    /**
     * A request for the config is in flight.
     */
    data object Loading : GooglePlayConfigState
    /**
     * Google Play is offered with this config.
     */
    data class Enabled(val config: GooglePlayConfig) : GooglePlayConfigState
    /** Google Play is not offered. */
    data object Disabled : GooglePlayConfigState
    /** The config could not be obtained. */
    data object Unavailable : GooglePlayConfigState
}
