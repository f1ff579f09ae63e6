package com.brivofen.data.server

import com.brivofen.data.VpnServer
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Client-spread of first-connect across the good-latency band.
 *
 * Instead of always dialing the single fastest endpoint, we choose *among
 * endpoints that are roughly as close as the country's best*, weighted by how
 * close they are.
 *
 * Invariants:
 *  - Eligibility and weights depend on LATENCY ONLY. Endpoint load is read
 *    solely for the diagnostic text.
 *  - Randomness comes from [seed] hashed with the country key and endpoint id.
 *
 * [pick] is a pure function of its inputs (the seed is injectable), and the
 * [Choice.diagnostic] closure lazy-formats a one-line "why this server"
 * snapshot (seed/band/weights/probs).
 */
object ConnectSpread {

    const val MIN_BAND = 2

    // Band: endpoints within this many ms of the country's best (absolute term
    // for low ping) or within this ratio (relative term for high ping).
    const val BAND_ABS_MS = 20
    const val BAND_REL = 1.35

    // Absolute latency ceiling on the band cut. The abs/rel terms scale with the
    // best endpoint; the cut never exceeds this ceiling unless best + BAND_ABS_MS
    // is already above it.
    const val BAND_HARD_CAP_MS = 150

    // Weight = (bestMs / eff_i) ^ ALPHA_LATENCY, floored at WEIGHT_FLOOR and
    // quantized to WEIGHT_QUANTUM steps.
    const val ALPHA_LATENCY = 1.0
    const val WEIGHT_FLOOR = 0.1
    const val WEIGHT_QUANTUM = 0.1

    // Hard ceiling on band size. Not a load ranking — no telemetry is read.
    const val BAND_MAX_K = 5

    /**
     * The chosen server plus a lazily-built diagnostic.
     */
    class Choice(
        val winner: VpnServer?,
        val diagnostic: () -> String,
    )

    /**
     * Pick a server to dial from [peers] given [latency] ([VpnServer.id] -> ms).
     * Returns [Choice.winner] = null when there is nothing to spread over
     * (fewer than 2 measured or in-band endpoints).
     */
    fun pick(
        peers: List<VpnServer>,
        latency: Map<String, Int>,
        seed: Long,
        countryKey: String,
    ): Choice {
        /**
         * Peers with no latency entry are dropped. Flooring at 1 ms keeps best at least 1, so best
         * / eff in weight never divides by zero.
         */
        val measured = peers.mapNotNull { s -> latency[s.id]?.let { s to it.coerceAtLeast(1) } }
        /**
         * Empty or single-measurement input yields a null winner.
         */
        if (measured.size < 2) {
            return Choice(null) { "band=${measured.size}(no-spread)" }
        }

        val best = measured.minOf { it.second }
        /**
         * Example: best 40 gives max(60, 54) = 60; best 200 gives max(220, 270) = 270, capped at
         * max(150, 220) = 220.
         */
        val cut = bandCut(best)

        // Band derives from latency ONLY; ties are ordered by server id.
        val sharers =
            measured
                .filter { it.second <= cut }
                .sortedWith(compareBy({ it.second }, { it.first.id }))
                .take(BAND_MAX_K)
        /**
         * The best endpoint always passes its own cut, so this fires only when it is alone in the
         * band.
         */
        if (sharers.size < 2) return Choice(null) { "band=1(argmin) cut=${cut}ms" }

        /**
         * Every sharer has eff at least best, so weights lie in 0.1..1.0 in 0.1 steps; best 40 and
         * eff 60 give 0.67, which quantizes to 0.7.
         */
        val w = sharers.associate { (s, eff) -> s.id to weight(best, eff) }
        val total = w.values.sum()

        // One (seed,country)-keyed uniform u_i per candidate, shared by the key
        // and the diagnostic so they can never disagree.
        val u = sharers.associate { (s, _) -> s.id to unitInterval(seed, countryKey, s.id) }

        // Single-draw weighted sampling (Efraimidis–Spirakis): the endpoint with
        // the largest w_i / -ln(u_i) wins, so a weight-w_i endpoint wins with
        // probability w_i / Σw. Ties are broken by server id.
        val winner =
            sharers
                .map { it.first }
                .sortedWith(
                    compareByDescending<VpnServer> { w.getValue(it.id) / -ln(u.getValue(it.id)) }
                        .thenBy { it.id },
                ).first()

        /**
         * The closure captures the computed maps; the string is built only when invoked.
         */
        return Choice(winner) { diagnostic(seed, sharers, measured.size, cut, w, total, u, winner) }
    }

    private fun bandCut(best: Int): Int {
        val raw = maxOf(best + BAND_ABS_MS, (best * BAND_REL).roundToInt())
        // The ceiling is never below best + BAND_ABS_MS, so a slow country still keeps its
        // absolute band.
        return raw.coerceAtMost(maxOf(BAND_HARD_CAP_MS, best + BAND_ABS_MS))
    }

    private fun weight(
        best: Int,
        eff: Int,
    ): Double = quantize((best.toDouble() / eff).pow(ALPHA_LATENCY).coerceAtLeast(WEIGHT_FLOOR))

    /**
     * Re-flooring keeps the quantized result at or above WEIGHT_FLOOR.
     */
    private fun quantize(w: Double): Double = ((w / WEIGHT_QUANTUM).roundToInt() * WEIGHT_QUANTUM).coerceAtLeast(WEIGHT_FLOOR)

    /**
     * Uniform u ∈ (0,1) from the top 52 bits (a full double mantissa) of a 64-bit
     * mix of (seed, country, endpoint). Strictly inside (0,1) so ln(u) is a
     * negative finite double (never -inf). Deterministic for a fixed seed.
     */
    private fun unitInterval(
        seed: Long,
        countryKey: String,
        serverId: String,
    ): Double {
        // tieBreakKey trims and lower-cases the country, so " FR" and "fr" draw the same u.
        val h = tieBreakKey(seed, countryKey, serverId)
        // ushr 12 keeps 52 bits, 0 to 2^52 - 1; adding 0.5 puts u between 0.5 / 2^52 and 1 - 0.5 /
        // 2^52, never 0 or 1.
        return ((h ushr 12).toDouble() + 0.5) / (1L shl 52).toDouble()
    }

    /**
     * Full-width 64-bit key mixed from (seed, trimmed lower-case country,
     * endpoint). [unitInterval] draws its uniform from the same value.
     */
    fun tieBreakKey(
        seed: Long,
        countryKey: String,
        serverId: String,
    ): Long = mix64(fnv1a64("${countryKey.trim().lowercase()}|$serverId") xor seed)

    // FNV-1a 64-bit over both bytes of each UTF-16 char. The offset basis is
    // written as its signed two's-complement value.
    private fun fnv1a64(s: String): Long {
        var h = -0x340D631B7BDDDCDBL // FNV-1a 64-bit offset basis (signed two's complement)
        for (ch in s) {
            // Low byte, then high byte, of each UTF-16 unit; Long multiplication wraps mod 2^64,
            // as FNV needs.
            h = (h xor (ch.code.toLong() and 0xFF)) * 0x100000001B3L // FNV prime
            h = (h xor ((ch.code.toLong() ushr 8) and 0xFF)) * 0x100000001B3L
        }
        return h
    }

    // SplitMix64 finaliser — cheap, well-mixed avalanche for a final output.
    @Suppress("MagicNumber")
    private fun mix64(value: Long): Long {
        var z = value
        // Long multiplication wraps mod 2^64; the constants are written in signed form.
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        return z xor (z ushr 31)
    }

    /** One-line "why this server" snapshot of the band, weights, shares and draws. */
    @Suppress("LongParameterList")
    private fun diagnostic(
        seed: Long,
        sharers: List<Pair<VpnServer, Int>>,
        measured: Int,
        cut: Int,
        w: Map<String, Double>,
        total: Double,
        u: Map<String, Double>,
        winner: VpnServer,
    ): String {
        val band =
            sharers.joinToString(" | ") { (s, eff) ->
                val wi = w.getValue(s.id)
                "${s.id} eff=$eff load=${s.load}% w=${fixed(wi, 2)} p=${fixed(wi / total * 100.0, 1)}% u=${fixed(u.getValue(s.id), 3)}"
            }
        // Only a 4-hex fingerprint of the seed is printed, never the seed itself.
        return "seed=${seedFingerprint(seed)} band=${sharers.size}/$measured cut=${cut}ms(abs$BAND_ABS_MS/rel$BAND_REL) pick=${winner.id} :: $band"
    }

    /** A 4-hex-digit fingerprint of the seed. */
    @Suppress("MagicNumber")
    private fun seedFingerprint(seed: Long): String = (mix64(seed) and 0xFFFF).toString(16).padStart(4, '0')
}
