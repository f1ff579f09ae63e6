package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stored form of a resolved ticket: object key, URL, expiry and response base. */
@Serializable
internal class StoredTicket(
    val key: String,
    val url: String,
    val exp: Long,
    @SerialName("response_base") val responseBase: String,
)
