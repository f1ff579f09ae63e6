/*
 * Answers pending eligibility by returning the repository's isEligible result unchanged.
 */
package com.brivofen.data.referral

internal fun ReferralRepository.pendingEligibility(): Boolean = isEligible()
