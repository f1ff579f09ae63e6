package com.brivofen.data.referral

/** Maximum age of a pending referral claim, in seconds (30 days). */
internal const val PENDING_CLAIM_MAX_AGE_SECONDS = 30L * 24 * 60 * 60

/**
 * Changing these key strings orphans values already saved under them.
 */
private const val KEY_SNAPSHOT = "referral_snapshot_v1"
private const val KEY_INTRO_SEEN = "referral_intro_seen_v1"
private const val KEY_PENDING_CLAIM = "referral_pending_claim_v1"
