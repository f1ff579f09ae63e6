package com.brivofen.data.server

import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Fetch the xdrive config for [nodeId] through `serverApi.getServerConfig`,
 * using the xray pin value together with the `xdrive` variant.
 *
 * `lastSessionId` and `lastServerId` are populated from this response.
 */
suspend fun ServerRepository.fetchXdriveConfig(nodeId: String): Result<XdriveConfigData> = runCatching {
    val response = serverApi.getServerConfig(nodeId, ConcreteProtocol.XRAY.toPinValue(), "xdrive")
    if (!response.status.isSuccess()) {
        throw ErrorMapper.fromApiResponse(
            response.status.value,
            response.bodyAsText(),
            response.headers["Retry-After"],
        )
    }
    val body = response.body<XdriveConfigResponse>()
    // A body with success false is handled like one with no data, so both fail the check below.
    val payload = if (body.success) body.data else null
    val data = checkNotNull(payload) { "Xdrive config response has no data" }
    require(data.connection != null) { "Xdrive config response has no connection" }
    // The session and server ids are set only after every check passes, so a failed fetch keeps
    // the previous values.
    lastSessionId = data.sessionId
    lastServerId = nodeId
    data
}
