package com.brivofen.data.network.s3bridge

import kotlinx.serialization.json.JsonObject

/** Один вызов моста: операция, её параметры, токен, ключ идемпотентности, устройство и тело. */
class BridgeCall(
    val op: S3BridgeOp,
    val params: Map<String, String>,
    val token: String?,
    val idem: String?,
    val device: BridgeDevice,
    val body: JsonObject?,
)
