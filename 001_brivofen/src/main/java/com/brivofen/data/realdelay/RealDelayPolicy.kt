package com.brivofen.data.realdelay

/**
 * Every Real-delay timing knob in one place.
 */
object RealDelayPolicy {

    /** Master switch for Real-delay measurement. */
    const val ENABLED = true

    /** Whether measurement results steer the connection to the fastest node. */
    const val STEERS_FASTEST = true

    // --- Measurement targets ------------------------------------------------------------------
    const val PRIMARY_URL = "https://www.gstatic.com/generate_204"
    /**
     * Tried when PRIMARY_URL fails; a Measured result from this target carries usedFallback =
     * true.
     */
    const val FALLBACK_URL = "https://www.google.com/generate_204"

    // --- Timeouts -----------------------------------------------------------------------------
    const val REQUEST1_TIMEOUT_MS = 5_000L

    /** Timeout of the second request of a measurement. */
    const val REQUEST2_TIMEOUT_MS = 3_000L

    /** Minimum gap between the end of request 1 and the start of request 2. */
    const val INTER_REQUEST_GAP_MS = 100L

    /** A connect-level failure inside this window counts as a fast failure. */
    const val FAST_FAILURE_MS = 1_500L

    /** Below this a refusal is treated as a local failure. */
    const val LOCAL_FAILURE_MS = 20L

    /** Budget for one item's whole lifecycle (start, attempts, teardown). */
    const val ITEM_BUDGET_MS = 12_000L

    // --- XDrive timing ------------------------------------------------------------------------

    /** XDrive request-1 timeout. */
    const val XDRIVE_REQUEST1_TIMEOUT_MS = 12_000L

    /** XDrive request-2 timeout. */
    const val XDRIVE_REQUEST2_TIMEOUT_MS = 8_000L

    /** Per-item budget on the XDrive path. */
    const val XDRIVE_ITEM_BUDGET_MS = 25_000L

    /** Total budget of one XDrive phase. */
    const val XDRIVE_PHASE_BUDGET_MS = 40_000L

    /** Rows one sweep starts on the XDrive path. */
    const val XDRIVE_ROWS_PER_SWEEP = 2

    /** Items measured in parallel. */
    const val MEASURE_CONCURRENCY = 4

    // --- The round budget ---------------------------------------------------------------------

    /** Per-round item cap. */
    const val ROUND_MAX_ITEMS = 8

    /** Minimum new items for a round. */
    const val ROUND_MIN_NEW_ITEMS = 8

    /** How long a round waits to gather items before it is requested anyway. */
    const val ROUND_GATHER_MAX_MS = 15_000L

    /** Wall-clock budget of one round. */
    const val ROUND_BUDGET_MS = 60_000L

    /** Attempts to start the core for a round. */
    const val CORE_START_ATTEMPTS = 9

    /** Minimum node answers in a round before the systemic-failure guard can trip. */
    const val SYSTEMIC_MIN_ITEMS = 4

    // --- Sweeps -------------------------------------------------------------------------------

    /** Budget of a sweep over the head zone. */
    const val HEAD_SWEEP_BUDGET_MS = 45_000L

    /** Budget of a sweep over the full list. */
    const val FULL_SWEEP_BUDGET_MS = 180_000L

    /** Minimum interval between forced sweeps. */
    const val FORCED_MIN_INTERVAL_MS = 5_000L

    /** The head zone: the first rows of the list. */
    const val HEAD_SIZE = 8

    /** Passive re-measure intervals for the head zone and the full list. */
    const val PASSIVE_HEAD_INTERVAL_MS = 30 * 60_000L

    /**
     * 2 h = 7_200_000 ms. DISPLAY_STALE_MS (7_380_000) exceeds it by 180_000 ms, the same as
     * FULL_SWEEP_BUDGET_MS.
     */
    const val PASSIVE_FULL_INTERVAL_MS = 2 * 3_600_000L

    /** Re-check tick while active. */
    const val ACTIVE_RECHECK_TICK_MS = 60_000L

    // --- Fastest proof ------------------------------------------------------------------------
    /** How long the idle gate must have been armed before the quiet wait passes. */
    const val QUIET_SETTLE_MS = 5_000L

    /** Quiet period required after entry. */
    const val QUIET_AFTER_ENTRY_MS = 10_000L

    /** Quiet poll cadence. */
    const val QUIET_POLL_MS = 1_000L

    /** Budget of the whole confirm wait. */
    const val CONFIRM_BUDGET_MS = 60_000L

    /** Re-measure cadence after an OK and after a failed result. */
    const val OK_REMEASURE_MS = 10 * 60_000L

    /**
     * 5 min, half the OK cadence. Each cadence sits 5 min below its verdict lifetime: 10 vs 15 min
     * for OK, 5 vs 10 min for Failed.
     */
    const val FAIL_REMEASURE_MS = 5 * 60_000L

    /** How long an OK verdict stays valid. */
    const val VERDICT_OK_VALID_MS = 15 * 60_000L

    /** How long a Failed verdict stays valid. */
    const val VERDICT_FAILED_VALID_MS = 10 * 60_000L

    /** Hard display ceiling: older results are no longer shown. */
    const val DISPLAY_STALE_MS = 7_380_000L

    /** Minimum coverage, in percent, for the display fallback. */
    const val DISPLAY_FALLBACK_MIN_COVERAGE_PCT = 25

    /** Engine-failure breaker: failures allowed within [ENGINE_FAILURE_WINDOW_MS]. */
    const val ENGINE_FAILURE_BUDGET = 3

    /** Wall-clock window of the engine-failure breaker. */
    const val ENGINE_FAILURE_WINDOW_MS = 10 * 60_000L

    /** The protect → confirm → fall-back decision. */
    const val PROTECT_FAILED_ROUNDS_TO_FALLBACK = 2
    /**
     * 10 min = 600_000 ms, the same span as ENGINE_FAILURE_WINDOW_MS and VERDICT_FAILED_VALID_MS.
     */
    const val PROTECT_RETRY_MS = 10L * 60_000L

    /** Minimum interval between saved-config re-fetches. */
    const val KEY_FETCH_INTERVAL_MS = 1_500L
    /** Rolling hourly cap on config fetches. */
    const val KEY_FETCH_HOURLY_CAP = 60
    /**
     * 1 h. With KEY_FETCH_HOURLY_CAP = 60 this averages one fetch a minute. KEY_FETCH_INTERVAL_MS
     * of 1.5 s alone would allow 2_400 per hour, so over a full hour the cap is the tighter limit.
     */
    const val KEY_FETCH_CAP_WINDOW_MS = 3_600_000L
    /** Maximum confirm re-fetches per sweep. */
    const val MAX_CONFIRM_REFETCH_PER_SWEEP = 10

    // --- Key freshness ------------------------------------------------------------------------
    const val KEY_MAX_AGE_MS = 6L * 24 * 3_600_000 // 6 d
    /** Age up to which a saved key is trusted. */
    const val KEY_TRUST_AGE_MS = 50L * 60_000 // 50 min
    /** Allowed clock skew for timestamps in the future. */
    const val KEY_FUTURE_SKEW_MS = 5L * 60_000 // 5 min

    /** Debounce of key vault writes. */
    const val KEY_VAULT_WRITE_DEBOUNCE_MS = 2_000L

    /** Per-item budget of a config probe. */
    const val PROBE_CONFIG_BUDGET_MS = 8_000L

    /** Back-off after server errors. */
    const val BACKOFF_SERVER_UNAVAILABLE_MS = 30L * 60_000 // 30 min
    /**
     * Protocol errors back off a third as long as server-unavailable errors (10 vs 30 min).
     */
    const val BACKOFF_PROTOCOL_ERROR_MS = 10L * 60_000 // 10 min
    /**
     * 24 h = 86_400_000 ms, the longest back-off here and four times KEY_TRUST_AGE_MS short of
     * nothing else; only KEY_MAX_AGE_MS is longer.
     */
    const val BACKOFF_CONFIG_INVALID_MS = 24L * 3_600_000 // 24 h
    /**
     * 60 min = 3_600_000 ms, twice the server-unavailable back-off.
     */
    const val BACKOFF_BAD_OUTBOUND_MS = 60L * 60_000 // 60 min

    // --- Sweep-level halting ------------------------------------------------------------------
    const val HALT_RATE_LIMIT_MIN_MS = 10L * 60_000

    /**
     * 5 min = 300_000 ms, half of HALT_RATE_LIMIT_MIN_MS.
     */
    const val HALT_TRANSPORT_MS = 5L * 60_000

    /**
     * 30 min = 1_800_000 ms, six times the transport halt.
     */
    const val HALT_ACCOUNT_MS = 30L * 60_000

    /** Length in bytes of a generated credential. */
    const val CREDENTIAL_BYTES = 16

    // --- Ping process -------------------------------------------------------------------------
    /** How long the ping process lingers after use. */
    const val PING_PROCESS_LINGER_MS = 0L

    /** Pid file of the ping process. */
    const val PING_PID_FILE = "xray-ping.pid"

    /** Reply timeouts for starting and stopping the ping process. */
    const val PING_START_REPLY_TIMEOUT_MS = 12_000L
    /**
     * Stopping gets 5 s, under half of the 12 s start timeout.
     */
    const val PING_STOP_REPLY_TIMEOUT_MS = 5_000L

    /** Timeout for binding to the ping process. */
    const val PING_BIND_TIMEOUT_MS = 5_000L
}
