package com.brivofen.data.network.s3bridge

/** Ответ моста либо исключение. */
internal class BridgeOutcome(
    val answer: BridgeAnswer?,
    val failure: Exception?,
)
