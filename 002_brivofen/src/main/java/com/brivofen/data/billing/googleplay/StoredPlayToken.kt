package com.brivofen.data.billing.googleplay

import kotlinx.serialization.Serializable

/** One stored token with its delivery progress. */
@Serializable
internal data class StoredPlayToken(
    val token: String = "",
    val firstSeenEpochSeconds: Long = 0,
    val attempts: Int = 0,
    val nextAttemptEpochSeconds: Long = 0,
) {
    // The token itself is kept out of the string form.
    override fun toString(): String =
        "StoredPlayToken(firstSeenEpochSeconds=$firstSeenEpochSeconds, attempts=$attempts, " +
            "nextAttemptEpochSeconds=$nextAttemptEpochSeconds)"
}
