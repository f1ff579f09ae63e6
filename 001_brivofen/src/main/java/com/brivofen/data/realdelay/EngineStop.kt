/*
 * Pairs a count of protect failures with whether the core survived the stop.
 */
package com.brivofen.data.realdelay

data class EngineStop(
    val protectFailures: Int,
    val coreSurvived: Boolean,
)
