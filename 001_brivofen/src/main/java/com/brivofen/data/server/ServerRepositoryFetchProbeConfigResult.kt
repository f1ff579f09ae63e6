package com.brivofen.data.server

import com.brivofen.core.error.ErrorMapper
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Fetches and validates a probe server config as a `Result`. A `CancellationException` is
 * rethrown instead of being reported as a failure.
 */
private suspend fun fetchProbeConfigResult(
    api: ServerApi,
    serverId: String,
    query: String,
): Result<ServerConfigData> =
        runCatching {
            val httpResponse = api.getServerConfig(serverId, query)
            // getOrThrow lets runCatching capture either failure.
            val response: ServerConfigResponse =
                (if (httpResponse.status.isSuccess()) {
                    // Bad JSON is a transport failure, not an ApiError.
                    try {
                        Result.success(httpResponse.body<ServerConfigResponse>())
                    } catch (e: CancellationException) {
                        // runCatching would also catch cancellation, so rethrowing it keeps
                        // coroutine cancellation propagating instead of becoming a failed result.
                        throw e
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                } else {
                    // Non-2xx statuses go through ErrorMapper with status code, body text and any
                    // Retry-After header.
                    Result.failure(
                            ErrorMapper.fromApiResponse(
                                    httpResponse.status.value,
                                    httpResponse.bodyAsText(),
                                    httpResponse.headers[HttpHeaders.RetryAfter],
                            ),
                    )
                }).getOrThrow()
            // A response with success false is treated like one with no data, so both fail with
            // the same message.
            val probeData = response.takeIf { it.success }?.data
            val requiredProbeData =
                    checkNotNull(probeData) { "Server config response has no data" }
            // The probe's config is patched and validated before it is used.
            checkNotNull(requiredProbeData.patchedAndValidated()) {
                "Server config response has no data"
            }
        }.onFailure { if (it is CancellationException) throw it }
