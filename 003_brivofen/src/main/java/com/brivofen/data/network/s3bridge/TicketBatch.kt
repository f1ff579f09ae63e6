/*
 * A serializable batch of bridge tickets; every field has a default, so a payload missing any key
 * still decodes.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TicketBatch(
    val bucket: String = "",
    @SerialName("response_base")
    val responseBase: String = "",
    val items: List<BridgeTicket> = listOf()
)
