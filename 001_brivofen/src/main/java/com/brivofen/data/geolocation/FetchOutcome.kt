package com.brivofen.data.geolocation

/**
 * Result of one attempt against a single provider.
 */
internal sealed interface FetchOutcome {
    /**
     * The only outcome that carries data, built from a non-null parse result.
     */
    data class Success(val info: GeolocationInfo) : FetchOutcome

    /** HTTP 429. */
    data object Throttled : FetchOutcome

    /** Any other non-success status, or a body that could not be parsed. */
    data object Unusable : FetchOutcome
}
