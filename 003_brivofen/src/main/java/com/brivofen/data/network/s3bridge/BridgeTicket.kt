/*
 * Serializable ticket with key, URL and expiry, each defaulted when absent.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.Serializable

@Serializable
public class BridgeTicket(
    public val key: String = "",
    public val url: String = "",
    public val exp: Long = 0L,
)
