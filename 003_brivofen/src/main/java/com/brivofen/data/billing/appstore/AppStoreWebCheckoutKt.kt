/*
 * Defines the telemetry labels, baseline freshness, poll timing, attempt storage keys and attempt
 * lifetime of the web checkout. It also defines pollUntil, which runs a periodic tick alongside a
 * bounded wait for an arrival signal.
 */
package com.brivofen.data.billing.appstore

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Telemetry steps of the web checkout. */
private const val STEP_OPEN = "open"
private const val STEP_CONFIRM = "confirm"

/** Telemetry outcomes of the web checkout. */
private const val OUTCOME_OPENED = "opened"
private const val OUTCOME_NOT_OPENED = "not_opened"
private const val OUTCOME_NO_BASELINE = "no_baseline"
private const val OUTCOME_ACTIVATED = "activated"
private const val OUTCOME_TIMEOUT = "timeout"

/** Maximum age of a baseline that still counts as fresh. */
internal val BASELINE_MAX_AGE: Duration = 60.seconds

/** Fixed poll period. */
internal val POLL_INTERVAL: Duration = 3.seconds

/** Total confirmation budget. */
private val POLL_TIMEOUT: Duration = 90.seconds

/** A return within this span of the open counts as the same return. */
internal val SAME_RETURN: Duration = 5.seconds

/** Storage keys of the open-attempt baselines. */
private const val KEY_ATTEMPT = "billing_web_checkout_attempt_v1"

private const val KEY_TOP_UP_ATTEMPT = "billing_web_topup_attempt_v1"

/** Lifetime of a stored attempt: two hours. */
private const val ATTEMPT_LIFETIME_SECONDS = 2 * 60 * 60L

/**
 * Runs [tick] at once and then every [POLL_INTERVAL] while waiting up to
 * [POLL_TIMEOUT] for [arrived]. Returns true when [arrived] completed in time,
 * false when the budget elapsed first. The ticker is cancelled either way.
 */
internal suspend fun pollUntil(tick: suspend () -> Unit, arrived: suspend () -> Unit): Boolean =
    coroutineScope {
        // The ticker is a child of this coroutineScope, so an exception from tick cancels the wait
        // and propagates out of pollUntil.
        val ticker = launch {
            tick()
            while (true) {
                // The first tick runs at once, then one every 3 seconds plus the time each tick
                // takes, so about thirty ticks fit in the 90-second budget.
                delay(POLL_INTERVAL)
                tick()
            }
        }
        // Since arrived returns Unit, a wait that completes gives a non-null result, and only a
        // timeout gives null.
        val arrivedInTime = withTimeoutOrNull(POLL_TIMEOUT) { arrived() } != null
        // Without this cancel, the endless ticker would keep coroutineScope from ever returning.
        ticker.cancel()
        arrivedInTime
    }
