/*
 * Callers branch exhaustively over the refused, started and failed outcomes.
 */
package com.brivofen.data.trial

/** Result of a trial-activation attempt. */
sealed interface TrialStartResult {
    data class Refused(val reason: TrialRefusal) : TrialStartResult
    /**
     * The offer may be null even when the trial started.
     */
    data class Started(val created: Boolean, val offer: TrialOffer?) : TrialStartResult
    data class Failed(val reason: TrialFailure) : TrialStartResult
}
