package com.brivofen.data.billing.whitelist

import kotlin.time.Duration.Companion.minutes

/**
 * How long the server's answer stays fresh.
 */
internal val ANSWER_TTL = 10.minutes

/**
 * The "not eligible" TTL, much shorter than [ANSWER_TTL].
 */
internal val NOT_ELIGIBLE_TTL = 1.minutes

/**
 * After this long the client stops trusting its own eligibility answer and
 * re-asks.
 */
internal val STALE_AFTER = 30.minutes

/**
 * Under a persistent backend failure, still re-ask at most this often.
 */
internal val FAILURE_FLOOR = 1.minutes
