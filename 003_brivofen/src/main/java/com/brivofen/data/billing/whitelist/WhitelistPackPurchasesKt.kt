/*
 * Defines the whitelist-pack log tag and the polling timings: 2.5 s waits for the first 15 s, then
 * 5 s waits.
 */
package com.brivofen.data.billing.whitelist

private const val LOG_TAG = "WhitelistPacks"

internal const val POLL_INTERVAL_MS = 2_500L

// Poll at the fast interval for this long, then back off.
internal const val POLL_FAST_FOR_MS = 15_000L

internal const val POLL_SLOW_INTERVAL_MS = 5_000L

private const val POLL_TIMEOUT_MS = 90_000L
