/*
 * Recommends multi-hop routes (an entry country plus an exit country) and estimates latency for
 * the user's saved pairs. recommendWithEstimates builds per-country stats once from availability,
 * servers and measured latency. It reuses those stats for both the top recommendations and the
 * saved-pair estimates. Each estimate is the entry country's best effective server latency plus a
 * distance-based exit-leg penalty. Countries without non-whitelist servers are left out of
 * recommendations but still count for saved-pair estimates.
 */
package com.brivofen.data.multihop

import com.brivofen.data.VpnServer
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.data.server.ConnectLatencyScorer
import com.brivofen.data.server.CountryAvailability
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.util.GeoMathUtils
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlin.math.roundToInt

class MultiHopRecommender {

    /**
     * Estimates are keyed by saved pair id; a value is null when either country has no stats or
     * the entry country has no latency measurement.
     */
    data class RecommendationResult(
        val recommended: List<RecommendedMultiHopPair>,
        val estimates: Map<Long, Int?>
    )

    fun recommendWithEstimates(
        countries: List<CountryAvailability>,
        servers: List<VpnServer>,
        latency: Map<String, ServerLatencyTracker.LatencyEntry>,
        savedPairs: List<MultiHopPairEntity>
    ): RecommendationResult {
        val stats = countryStats(countries, servers, latency)
        return RecommendationResult(
            recommended = recommendFromStats(stats),
            estimates = savedPairs.associate { pair ->
                pair.id to estimateFromStats(stats, pair.entryCountry, pair.exitCountry)
            }
        )
    }

    /**
     * Requires at least two recommendable countries, and returns at most two pairs, lowest
     * estimate first, with unknown estimates sorted last.
     */
    private fun recommendFromStats(allStats: Map<String, CountryStats>): List<RecommendedMultiHopPair> {
        val stats = allStats.filterValues { it.recommendable }
        if (stats.size < 2) return emptyList()

        val curated = MultiHopRecommenderConstants.CURATED_PAIRS
            .filter { (entry, exit) -> stats.containsKey(entry) && stats.containsKey(exit) }
            .map { (entry, exit) -> entry to exit }

        // Only countries with a measured entry leg can seed generated pairs; the two fastest are
        // used.
        val nearestEntries = stats.values
            .filter { it.entryLegMs != null }
            .sortedBy { it.entryLegMs }
            .take(2)

        // When stats has at least two keys, the fallback always finds another country, so every
        // nearest entry yields a pair.
        val generated = nearestEntries.mapNotNull { entry ->
            val exit = MultiHopRecommenderConstants.PREFERRED_EXITS.firstOrNull { it != entry.code && stats.containsKey(it) }
                ?: stats.keys.firstOrNull { it != entry.code }
            exit?.let { entry.code to it }
        }

        // Generated pairs come first, so distinct keeps them over an identical curated pair.
        return (generated + curated)
            .distinct()
            .map { (entry, exit) ->
                RecommendedMultiHopPair(
                    entryCountry = entry,
                    exitCountry = exit,
                    estimatedLatencyMs = estimate(stats.getValue(entry), stats.getValue(exit))
                )
            }
            .sortedWith(compareBy(nullsLast(naturalOrder())) { it.estimatedLatencyMs })
            .take(2)
    }

    private fun estimateFromStats(
        stats: Map<String, CountryStats>,
        entryCountry: String,
        exitCountry: String
    ): Int? {
        // Stats keys are uppercase, because only server codes matching the uppercased availability
        // set survive the filter.
        val entry = stats[entryCountry.uppercase()] ?: return null
        val exit = stats[exitCountry.uppercase()] ?: return null
        return estimate(entry, exit)
    }

    private fun estimate(entry: CountryStats, exit: CountryStats): Int? {
        val entryLeg = entry.entryLegMs ?: return null
        val distanceKm = GeoMathUtils.haversineKm(
            lat1 = entry.lat,
            lon1 = entry.lon,
            lat2 = exit.lat,
            lon2 = exit.lon
        )
        // Exit leg: 15 ms base plus 1.5 ms per 100 km between entry and exit
        val exitLegPenalty = 15 + (distanceKm / 100.0) * 1.5
        // Example: a 40 ms entry leg with exit 1000 km away gives 40 + 15 + 15 = 70 ms.
        return (entryLeg + exitLegPenalty).roundToInt()
    }

    private fun countryStats(
        countries: List<CountryAvailability>,
        servers: List<VpnServer>,
        latency: Map<String, ServerLatencyTracker.LatencyEntry>
    ): Map<String, CountryStats> {
        val available = countries
            .filterNot { it.isLockedForCaller }
            .map { it.countryCode.uppercase() }
            .toSet()

        // Drops locked servers and countries locked for the caller, then groups the rest by
        // country code.
        return servers
            .filterNot { it.locked }
            .filter { it.countryCode in available }
            .groupBy { it.countryCode }
            .mapValues { (code, countryServers) ->
                val routable = countryServers.filterNot { it.isWhitelist }
                // Fall back to all servers for latency when none are routable
                val connectableServers = routable.ifEmpty { countryServers }
                // The entry leg is the lowest load-adjusted latency among measured connectable
                // servers, or null when none has a measurement.
                val entryLeg = connectableServers
                    .mapNotNull { server ->
                        latency[server.id]?.latencyMs?.let { ConnectLatencyScorer.effectiveLatency(it, server.load) }
                    }
                    .minOrNull()
                val (lat, lon) = countryCenter(code, countryServers)
                CountryStats(
                    code = code,
                    entryLegMs = entryLeg,
                    lat = lat,
                    lon = lon,
                    recommendable = routable.isNotEmpty()
                )
            }
    }

    private fun countryCenter(code: String, countryServers: List<VpnServer>): Pair<Double, Double> {
        // A known regional center wins; otherwise the server coordinates are averaged, skipping
        // (0, 0) as unset, and (0, 0) is returned when none remain.
        RegionalFallbackCoordinates.getCountryCenter(code)?.let { return it }
        val coords = countryServers
            .map { it.lat to it.lon }
            .filterNot { (lat, lon) -> lat == 0.0 && lon == 0.0 }
        if (coords.isEmpty()) return 0.0 to 0.0
        return coords.map { it.first }.average() to coords.map { it.second }.average()
    }

    private data class CountryStats(
        val code: String,
        val entryLegMs: Int?,
        val lat: Double,
        val lon: Double,
        val recommendable: Boolean = true
    )
}
