/*
 * Fills in latency guesses for servers that cannot be measured, using measured servers near each
 * one. The overload that takes tracker entries keeps only entries with a latency value and passes
 * them on. One predicate splits the servers into targets and anchors, and both must have non-zero
 * coordinates. Nothing is estimated without an origin, at least one target and at least one
 * anchor. Each target then gets a blend of its closest anchors' measured times, adjusted for its
 * distance from the origin and raised to a minimum if needed.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.util.GeoMathUtils
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Estimates latency for servers that cannot be measured directly, by interpolating
 * from the nearest measured servers (anchors) and their distance to the origin.
 */
object UnmeasurableLatencyEstimator {

    /**
     * Extra delay per km of distance from the origin. For example, an anchor at 40 ms and 1000 km
     * away, with the target 2000 km away, predicts 40 + 15 = 55 ms.
     */
    private const val MS_PER_KM = 0.015

    /**
     * Minimum delay per km from the origin, so a target 2000 km away never gets less than 20 ms.
     */
    private const val FIBER_FLOOR_MS_PER_KM = 0.010

    private const val MIN_ESTIMATE_MS = 1.0

    private const val ANCHOR_COUNT = 3

    /**
     * Added to each anchor's distance so a very close anchor cannot take nearly all the weight,
     * and so the weight stays finite at zero distance.
     */
    private const val WEIGHT_SOFTENING_KM = 200.0

    fun estimate(
        servers: List<VpnServer>,
        latency: Map<String, ServerLatencyTracker.LatencyEntry>,
        origin: Pair<Double, Double>?
    ): Map<String, Int> = estimate(
        servers,
        latency.mapNotNull { (id, entry) -> entry.latencyMs?.let { id to it } }.toMap(),
        origin
    )

    fun estimate(
        servers: List<VpnServer>,
        anchorsMs: Map<String, Int>,
        origin: Pair<Double, Double>?,
        isTarget: (VpnServer) -> Boolean = { it.isAddressRedacted() }
    ): Map<String, Int> {
        val targets = servers.filter { isTarget(it) && it.hasCoordinates }
        if (origin == null || targets.isEmpty()) return emptyMap()

        val anchors = servers.mapNotNull { server ->
            if (isTarget(server) || !server.hasCoordinates) return@mapNotNull null
            val rtt = anchorsMs[server.id]
            if (rtt == null) return@mapNotNull null
            Anchor(
                lat = server.lat,
                lon = server.lon,
                rttMs = rtt,
                fromOriginKm = distanceKm(origin, server.lat, server.lon)
            )
        }
        if (anchors.isEmpty()) return emptyMap()

        return targets.associate { target ->
            target.id to estimateOne(target, anchors, origin)
        }
    }

    // Inverse-distance weighted average of the closest anchors, each corrected for the
    // difference in distance from the origin, never below a physical lower bound.
    private fun estimateOne(target: VpnServer, anchors: List<Anchor>, origin: Pair<Double, Double>): Int {
        val targetFromOrigin = distanceKm(origin, target.lat, target.lon)
        var weightedSum = 0.0
        var weightTotal = 0.0
        anchors
            .map { it to GeoMathUtils.haversineKm(it.lat, it.lon, target.lat, target.lon) }
            .sortedBy { it.second }
            .take(ANCHOR_COUNT)
            .forEach { (anchor, distToTarget) ->
                val weight = 1.0 / (distToTarget + WEIGHT_SOFTENING_KM)
                weightedSum += weight * (anchor.rttMs + MS_PER_KM * (targetFromOrigin - anchor.fromOriginKm))
                weightTotal += weight
            }
        // The weight total is above zero because at least one anchor exists and every weight is
        // positive.
        val predicted = weightedSum / weightTotal
        val floor = max(MIN_ESTIMATE_MS, targetFromOrigin * FIBER_FLOOR_MS_PER_KM)
        return max(predicted, floor).roundToInt()
    }

    private fun distanceKm(origin: Pair<Double, Double>, lat: Double, lon: Double): Double =
        GeoMathUtils.haversineKm(origin.first, origin.second, lat, lon)

    /**
     * A server at exactly (0, 0) counts as having no coordinates.
     */
    private val VpnServer.hasCoordinates: Boolean get() = lat != 0.0 || lon != 0.0

    private class Anchor(val lat: Double, val lon: Double, val rttMs: Int, val fromOriginKm: Double)
}
