package com.brivofen.data.billing

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/** Resume window for WATA payment links. */
private val WATA_RESUME_WINDOW = 72.hours

/** Resume window for PLATEGA payment links. */
private val PLATEGA_RESUME_WINDOW = 1.hours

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
