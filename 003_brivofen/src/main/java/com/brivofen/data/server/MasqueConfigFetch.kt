/*
 * Fetches the masque-mode XRAY config for one server and validates it; every failure, whether HTTP
 * or validation, is thrown and caught by runCatching into a failed Result.
 */
package com.brivofen.data.server

import com.brivofen.core.error.ErrorMapper

import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches and validates the MASQUE leg for [serverId].
 */
internal suspend fun CoroutineScope.fetchMasqueConfig(
    repository: ServerRepository,
    serverId: String,
): Result<MasqueConfigData> = runCatching {
    val response = repository.serverApi.getServerConfig(
        serverId = serverId,
        protocol = ConcreteProtocol.XRAY.toPinValue(),
        leg = "masque",
    )
    // Checked before decoding, so an error body is read as raw text for ErrorMapper instead of
    // being parsed as MasqueConfigResponse.
    if (!response.status.isSuccess()) {
        throw ErrorMapper.fromApiResponse(
            response.status.value,
            response.bodyAsText(),
            response.headers["Retry-After"],
        )
    }

    val body = response.body<MasqueConfigResponse>()
    // A response whose success flag is false is treated like one with no data.
    val data = body.takeIf { it.success }?.data
        ?: error("Masque config response has no data")
    val connection = requireNotNull(data.connection) { "Masque config response has no connection" }

    connection.requireDialable()
    data
}
