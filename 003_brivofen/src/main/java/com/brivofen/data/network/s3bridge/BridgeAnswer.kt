package com.brivofen.data.network.s3bridge

/** Ответ моста: статус, Retry-After и тело. */
class BridgeAnswer(
    val status: Int,
    val retryAfter: String?,
    val body: String?,
)
