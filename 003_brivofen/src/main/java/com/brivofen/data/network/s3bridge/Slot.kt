package com.brivofen.data.network.s3bridge

/**
 * A manifest slot. [key] is the object key; [url] is the URL it is fetched from.
 */
internal class Slot(
    val key: String,
    val url: String,
    val responseBase: String,
    val personal: Boolean,
)
