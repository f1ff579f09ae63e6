package com.brivofen.data.trial

/**
 * Combines "a user is currently logged in" with "the trial is not
 * scoped" into a single value.
 */
internal class EligibilityCombiner {
    /**
     * True only when logged in and unscoped; a scoped trial always yields false.
     */
    fun combine(loggedIn: Boolean, scoped: Boolean): Boolean =
        loggedIn && !scoped
}
