/*
 * One plan for sale, built from the wire config.
 */
package com.brivofen.data.billing.googleplay

/**
 * From the wire config, basePlanId is never empty and periodDays is never negative.
 */
data class GooglePlayPlan(
    val planId: String,
    val planName: String,
    val basePlanId: String,
    val periodDays: Int,
)
