package com.brivofen.data.billing

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/** Resume window for WATA payment links. */
private val WATA_RESUME_WINDOW = 72.hours

/** Resume window for PLATEGA payment links. */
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

/** How long the stored link is still worth reopening. */
fun PendingPurchase.resumeWindow(): Duration = resumeWindowFor(provider)

/** True when the stored link is short-lived (PLATEGA). */
val PendingPurchase.linkIsShortLived: Boolean
    get() = linkIsShortLivedFor(provider)

/** WATA window (72h) for anything that is not the PLATEGA wire value. */
fun resumeWindowFor(provider: String?): Duration =
    if (provider == PaymentProvider.PLATEGA.wire) PLATEGA_RESUME_WINDOW else WATA_RESUME_WINDOW

/** Only PLATEGA links are short-lived; WATA and unknown providers are not. */
fun linkIsShortLivedFor(provider: String?): Boolean =
    provider == PaymentProvider.PLATEGA.wire
