package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError

/**
 * What to do with one Google Play purchase given one server verdict.
 *
 * [grantsAccess] — the purchase is validated, so access unlocks.
 * [accepted] — Google Play may acknowledge it.
 * [error] — what the user is shown and how the app reacts.
 */
internal data class AttemptVerdict(
    val grantsAccess: Boolean,
    val accepted: Boolean,
    val error: AppError.Billing?,
)
