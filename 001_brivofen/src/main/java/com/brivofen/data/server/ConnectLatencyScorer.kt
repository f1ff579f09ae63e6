package com.brivofen.data.server

import kotlin.math.roundToInt

/**
 * Pure latency-scoring helpers.
 *
 *  - [effectiveLatency] — the latency-equivalent of a server given its RTT
 *    and load: `eff = rtt × saturation(load%)`.
 *  - [RTT_TIMEOUT_MS] — the RTT assumed when no measurement is available.
 */
object ConnectLatencyScorer {
    /** Load knee: at or below this utilization the delay curve is flat. */
    const val RHO0: Double = 0.70

    /** Load clamp — `S` never explodes toward a full server. */
    const val RHO_MAX: Double = 0.98

    /** Saturation cap: a maxed server is ≤4× predicted slowdown. */
    const val S_MAX: Int = 4

    /** Stand-in RTT (ms) used when no RTT was measured. */
    const val RTT_TIMEOUT_MS: Int = 2500

    const val MAX_LOAD_PERCENT: Int = 90

    private const val PERCENT = 100.0

    /**
     * Latency-equivalent milliseconds for ranking: the RTT (or
     * [RTT_TIMEOUT_MS] when unknown) scaled by the server's saturation,
     * clamped to 0..10000.
     */
    fun effectiveLatency(rttMs: Int?, loadPct: Int): Int {
        // A missing RTT is counted as 2500 ms before load scaling. For example, null at 84% load
        // gives 5000.
        val effective = (rttMs ?: RTT_TIMEOUT_MS) * saturation(loadPct)
        // At 84% load, 100 ms gives 200. At factor 4, 3000 ms would be 12000 and is clipped to
        // 10000.
        return effective.roundToInt().coerceIn(0, 10_000)
    }

    /**
     * Delay inflation: 1.0 up to [RHO0], rising as `1 / (1 − u)` above it,
     * capped at [S_MAX].
     */
    fun saturation(loadPct: Int): Double {
        // At 84% load, rho is 0.84, u is 0.5 and the factor is 2.0. From 91% up the factor is 4.
        // Negative load gives 1.0.
        val rho = (loadPct / PERCENT).coerceAtMost(RHO_MAX)
        if (rho <= RHO0) return 1.0
        // Capping u at 0.75 keeps 1 / (1 − u) finite at RHO_MAX.
        val u = ((rho - RHO0) / (RHO_MAX - RHO0)).coerceIn(0.0, 0.75)
        return (1.0 / (1.0 - u)).coerceIn(1.0, S_MAX.toDouble())
    }
}
