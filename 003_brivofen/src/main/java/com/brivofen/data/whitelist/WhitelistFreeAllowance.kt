/*
 * Holds the state of a free whitelist allowance and decides when it must be claimed again.
 */
package com.brivofen.data.whitelist

/**
 * With claimed true and resetsAtEpochSeconds 0, no claim is ever needed; with 100, one is needed
 * again once now reaches 100.
 */
data class WhitelistFreeAllowance(
    val claimed: Boolean,
    val limitBytes: Long,
    val windowStartEpochSeconds: Long,
    val resetsAtEpochSeconds: Long
) {
    // A claim is needed until one is made, and again once a known reset time has passed.
    fun claimNeededAt(nowEpochSeconds: Long): Boolean =
        !claimed || resetsAtEpochSeconds in 1..nowEpochSeconds
}
