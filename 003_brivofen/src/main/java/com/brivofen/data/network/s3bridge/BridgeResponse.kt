/*
 * Serializable bridge reply. Every field has a default, so a JSON object that omits a key still
 * decodes, to zero, an empty string, an empty map or null. The JSON key retry_after is mapped to
 * retryAfter.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ответ моста: исход операции в [status]/[headers]/[body] либо ошибка,
 * описанная [kind], [error] и [retryAfter].
 */
@Serializable
class BridgeResponse(
    val v: Int = 0,
    val rid: String = "",
    val kind: String = "",
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: JsonElement? = null,
    val error: String = "",
    @SerialName("retry_after") val retryAfter: Long = 0L,
    val tickets: TicketBatch? = null,
) {
    /**
     * String values that the kind and error fields can be compared against; kind tells whether an
     * error came from upstream or from the bridge itself.
     */
    companion object {
        const val KIND_UPSTREAM = "upstream"
        const val KIND_BRIDGE = "bridge"
        const val ERROR_EXPIRED = "EXPIRED"
        const val ERROR_BAD_REQUEST = "BAD_REQUEST"
        const val ERROR_BUSY = "BUSY"
        const val ERROR_UPSTREAM_UNAVAILABLE = "UPSTREAM_UNAVAILABLE"
    }
}
