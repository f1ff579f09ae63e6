package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Xray-поля хопа внутри multi-hop подключения. Обязательны server, port, uuid
 * и public_key; остальные поля опциональны и по умолчанию null.
 */
@Serializable
data class MultiHopXrayConnection(
    val server: String,
    val port: Int,
    val uuid: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("short_id") val shortId: String? = null,
    val sni: String? = null,
    val transport: String? = null,
    @SerialName("service_name") val serviceName: String? = null,
    val fingerprint: String? = null,
    val flow: String? = null,
    val path: String? = null,
    val host: String? = null,
    val mode: String? = null,
    val security: String? = null,
    val extra: String? = null,
)
