/*
 * Bundles per-key delay outcomes with two failure flags, holding no logic.
 */
package com.brivofen.data.realdelay

class RoundReport(
    val outcomes: Map<RealDelayKey, RealDelayOutcome>,
    val engineFailure: Boolean,
    val protectFailed: Boolean,
)
