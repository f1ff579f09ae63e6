package com.brivofen.data.push

/**
 * Channel identifiers exchanged at the registration handshake. These codenames
 * are a wire/server contract and must NOT be renamed.
 */
object PushChannelIds {
    /**
     * The string values are the contract; the constant names can change.
     */
    const val SECURITY_ALERTS = "security_alerts"
    const val SUBSCRIPTION = "subscription"

    /** Channel ids sent to the registration API. */
    val v1: List<String> = listOf(SECURITY_ALERTS, SUBSCRIPTION)
}
