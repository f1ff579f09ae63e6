package com.brivofen.data.referral

/**
 * Eligibility combination: signed in AND not scoped.
 */
internal fun combineEligibility(loggedIn: Boolean, scoped: Boolean): Boolean = loggedIn && !scoped
