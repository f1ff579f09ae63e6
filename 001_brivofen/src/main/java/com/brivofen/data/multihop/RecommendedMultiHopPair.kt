package com.brivofen.data.multihop

/** A suggested entry/exit jurisdiction pair. */
data class RecommendedMultiHopPair(
  val entryCountry: String,
  val exitCountry: String,
  val estimatedLatencyMs: Int?,
)
