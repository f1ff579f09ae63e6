/*
 * Fixed recommendation counts, exit-leg latency figures and country-code lists, all compile-time
 * constants or read-only lists.
 */
package com.brivofen.data.multihop

/** Tunable weights for multi-hop pair recommendations. */
object MultiHopRecommenderConstants {
  const val MAX_RECOMMENDED = 2
  const val NEAREST_ENTRY_COUNT = 2
  const val EXIT_LEG_MS_PER_100_KM = 1.5
  const val EXIT_LEG_BASE_MS = 15
  const val EXIT_LEG_DISTANCE_UNIT_KM = 100.0

  /**
   * Each pair holds two country codes, first to second.
   */
  val CURATED_PAIRS: List<Pair<String, String>> = listOf(
    "CH" to "NL",
    "NL" to "SE",
    "US" to "CA",
  )

  val PREFERRED_EXITS = listOf("CH", "NL", "SE", "IS", "PA")
}
