package com.brivofen.data.referral

/**
 * Why a referral claim should be retried later.
 */
enum class ReferralRetryReason { TEMPORARILY_UNAVAILABLE, RATE_LIMITED, SIGN_IN_REQUIRED, NETWORK, SERVER }
