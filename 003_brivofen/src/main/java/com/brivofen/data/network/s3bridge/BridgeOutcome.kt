package com.brivofen.data.network.s3bridge

/** Ответ моста либо исключение. */
private class BridgeOutcome(
    val answer: BridgeAnswer?,
    val failure: Exception?,
)
