package com.brivofen.data.billing

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/**
 * How long a pending purchase's payment link is treated as resumable, per
 * provider: 72 hours for WATA, 1 hour for Platega.
 */
private val WATA_RESUME_WINDOW = 72.hours

private val PLATEGA_RESUME_WINDOW = 1.hours

/**
 * This is a whole percent applied to minor units, so 8 on 29900 adds 2392.
 */
internal const val PLATEGA_SBP_PAYER_FEE_PERCENT = 8

internal const val PERCENT_BASE = 100L

/** Ceiling integer division. Valid only for non-negative [dividend] and positive [divisor]. */
internal fun Long.ceilDiv(divisor: Long): Long = (this + divisor - 1) / divisor

internal const val RUB_MINOR_PER_MAJOR = 100L

internal const val RUB_CURRENCY = "RUB"

/**
 * How long this link should be allowed to resume before being called expired:
 * 1 hour for Platega, 72 hours otherwise.
 */
val PendingPurchase.resumeWindow: Duration
    get() = if (provider == PaymentProvider.PLATEGA.wire) {
        // This compares wire strings, so PendingPurchase.provider holds the wire form.
        PLATEGA_RESUME_WINDOW
    } else {
        // Any other provider, including null, gets the long window.
        WATA_RESUME_WINDOW
    }

/** True for Platega links, which use the short resume window. */
val PendingPurchase.linkIsShortLived: Boolean
    get() = provider == PaymentProvider.PLATEGA.wire
