package com.brivofen.data.review

import kotlinx.serialization.Serializable

/**
 * Persisted record of in-app review prompt eligibility.
 */
@Serializable
data class ReviewPromptRecord(
    val successfulConnections: Int = 0,
    val lastPromptedAtMillis: Long = 0L,
    val lastPromptedMilestone: Int = ReviewPromptPolicy.NO_MILESTONE,
    val lastCountedConnectedAt: Long = 0L,
)
