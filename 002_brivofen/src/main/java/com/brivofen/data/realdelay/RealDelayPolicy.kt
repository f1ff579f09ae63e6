package com.brivofen.data.realdelay

/**
 * Constants of the real-delay feature: probe URLs, timeouts, budgets, scheduling intervals,
 * validity periods and backoff periods.
 */
object RealDelayPolicy {

  /** Master switch of the real-delay feature. */
  const val ENABLED = true

  const val STEERS_FASTEST = true

  // ---- Probe URLs ----
  /**
   * Ordered: [RealDelayMeasurer] STOPS AT THE FIRST URL whose answer decides the outcome, and
   * request 2 goes to the same URL as request 1.
   */
  val PROBE_URLS = listOf(
    "https://www.gstatic.com/generate_204",
    "https://www.youtube.com/generate_204",
    "https://www.wikipedia.org/",
    "https://cp.cloudflare.com/generate_204",
  )
  /** Explicit User-Agent for probe requests. */
  const val PROBE_USER_AGENT = "SampleApp-Connectivity/1.0 (+https://app.example/)"

  // ---- Timeouts ----
  const val REQUEST1_TIMEOUT_MS = 5_000L
  const val REQUEST2_TIMEOUT_MS = 3_000L
  const val INTER_REQUEST_GAP_MS = 100L
  /**
   * Worst measured case: three URLs time out (3×5 s), then 5 s + 0.1 s + 3 s for the fourth, which
   * totals 23.1 s and stays under 25 s.
   */
  const val ITEM_BUDGET_MS = 25_000L
  /** Longer timeouts and budgets for XDRIVE items. */
  const val XDRIVE_REQUEST1_TIMEOUT_MS = 12_000L
  const val XDRIVE_REQUEST2_TIMEOUT_MS = 8_000L
  /**
   * Worst XDRIVE measured case: 3×12 s + 12 s + 0.1 s + 8 s = 56.1 s, under 60 s.
   */
  const val XDRIVE_ITEM_BUDGET_MS = 60_000L
  /**
   * 150 s covers XDRIVE_ROWS_PER_SWEEP (2) full item budgets of 60 s each.
   */
  const val XDRIVE_PHASE_BUDGET_MS = 150_000L
  const val XDRIVE_ROWS_PER_SWEEP = 2

  // ---- Measurement parallelism ----
  /** Ceiling for parallel item measurements. */
  const val MEASURE_CONCURRENCY = 4

  // ---- Rounds ----
  const val ROUND_MAX_ITEMS = 8
  const val ROUND_MIN_NEW_ITEMS = 8
  const val ROUND_GATHER_MAX_MS = 15_000L
  const val ROUND_BUDGET_MS = 75_000L
  const val CORE_START_ATTEMPTS = 9
  /** Minimum node answers in a round before the systemic-failure guard can trip. */
  const val SYSTEMIC_MIN_ITEMS = 4

  // ---- Sweeps ----
  const val HEAD_SWEEP_BUDGET_MS = 45_000L
  const val FULL_SWEEP_BUDGET_MS = 180_000L
  const val FORCED_MIN_INTERVAL_MS = 5_000L
  const val HEAD_SIZE = 8
  const val PASSIVE_HEAD_INTERVAL_MS = 30L * 60_000L
  const val PASSIVE_FULL_INTERVAL_MS = 120L * 60_000L
  const val ACTIVE_RECHECK_TICK_MS = 60_000L
  const val QUIET_SETTLE_MS = 5_000L
  const val QUIET_AFTER_ENTRY_MS = 10_000L
  const val QUIET_POLL_MS = 1_000L
  const val CONFIRM_BUDGET_MS = 60_000L

  // ---- Persistence validity ----
  const val OK_REMEASURE_MS = 10L * 60_000L
  const val FAIL_REMEASURE_MS = 5L * 60_000L
  /**
   * 7,380,000 ms is 123 min, three minutes more than PASSIVE_FULL_INTERVAL_MS (120 min).
   */
  const val DISPLAY_STALE_MS = 7_380_000L
  /**
   * 900,000 ms is 15 min. The failed verdict below lasts 600,000 ms, which is 10 min.
   */
  const val VERDICT_OK_VALID_MS = 900_000L
  const val VERDICT_FAILED_VALID_MS = 600_000L
  const val DISPLAY_FALLBACK_MIN_COVERAGE_PCT = 25

  // ---- Engine failures ----
  const val ENGINE_FAILURE_BUDGET = 3
  const val ENGINE_FAILURE_WINDOW_MS = 10L * 60_000L

  // ---- Protection ----
  const val PROTECT_FAILED_ROUNDS_TO_FALLBACK = 2
  const val PROTECT_RETRY_MS = 10L * 60_000L

  // ---- Keys ----
  const val KEY_MAX_AGE_MS = 6L * 24L * 60L * 60L * 1000L
  const val KEY_TRUST_AGE_MS = 50L * 60_000L
  const val KEY_FUTURE_SKEW_MS = 5L * 60_000L
  const val KEY_VAULT_WRITE_DEBOUNCE_MS = 2_000L
  const val PROBE_CONFIG_BUDGET_MS = 8_000L

  // ---- Key fetch ----
  const val KEY_FETCH_INTERVAL_MS = 1_500L
  /**
   * At one fetch every 1.5 s, this cap of 60 is reached after 90 s. It then holds until the
   * one-hour window passes.
   */
  const val KEY_FETCH_HOURLY_CAP = 60
  const val KEY_FETCH_CAP_WINDOW_MS = 60L * 60_000L
  const val MAX_CONFIRM_REFETCH_PER_SWEEP = 10

  // ---- Backoff periods & halts ----
  const val BACKOFF_SERVER_UNAVAILABLE_MS = 30L * 60_000L
  const val BACKOFF_PROTOCOL_ERROR_MS = 10L * 60_000L
  const val BACKOFF_CONFIG_INVALID_MS = 24L * 60L * 60_000L
  const val BACKOFF_BAD_OUTBOUND_MS = 60L * 60_000L
  const val HALT_RATE_LIMIT_MIN_MS = 10L * 60_000L
  const val HALT_TRANSPORT_MS = 5L * 60_000L
  const val HALT_ACCOUNT_MS = 30L * 60_000L

  // ---- Credentials ----
  const val CREDENTIAL_BYTES = 16

  // ---- Ping process ----
  const val PING_PROCESS_LINGER_MS = 0L

  const val PING_START_REPLY_TIMEOUT_MS = 12_000L

  const val PING_STOP_REPLY_TIMEOUT_MS = 5_000L

  const val PING_BIND_TIMEOUT_MS = 5_000L

  /** Pid file name of the ping process. */
  const val PING_PID_FILE = "xray-ping.pid"
}
