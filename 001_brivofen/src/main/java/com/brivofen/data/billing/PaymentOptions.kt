package com.brivofen.data.billing

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** How long a pending purchase from the WATA rail (or with no provider) may be resumed. */
private val WATA_RESUME_WINDOW = 72.toDuration(DurationUnit.HOURS)

/** How long a pending purchase from the Platega rail may be resumed. */
private val PLATEGA_RESUME_WINDOW = 1.toDuration(DurationUnit.HOURS)

/**
 * How long this purchase may be resumed from. Keyed off [PendingPurchase.provider]:
 *
 *  - `platega` → [PLATEGA_RESUME_WINDOW] (1 h)
 *  - anything else → [WATA_RESUME_WINDOW] (72 h)
 */
fun PendingPurchase.resumeWindow(): Duration =
    if (provider == PaymentProvider.PLATEGA.wire) PLATEGA_RESUME_WINDOW else WATA_RESUME_WINDOW

/** Whether this purchase's issuing rail is Platega, whose payment link is short-lived. */
val PendingPurchase.linkIsShortLived: Boolean
    get() = provider == PaymentProvider.PLATEGA.wire
