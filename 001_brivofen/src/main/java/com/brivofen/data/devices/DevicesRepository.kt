package com.brivofen.data.devices

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.network.bodyResult
import com.brivofen.data.network.throwIfNotSuccessful
import com.brivofen.data.network.withRetry
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.time.Instant

/**
 * Talks to the backend device endpoints: authenticated list / rename / revoke
 * plus the unauthenticated `limit-cleanup`. Remote calls run under [withRetry]
 * (a single attempt for `limit-cleanup`).
 */
class DevicesRepository(
    private val api: DevicesApi,
    private val publicApi: DevicesPublicApi,
    /** Resolves THIS install's device id so the "you" badge is correct even
     *  when the server never flips `isCurrent`. */
    private val tokenManager: TokenManager,
) {

    /**
     * Lists this account's devices, DROPPING `revoked` rows and forcing the
     * current install's row to `isCurrent` even when the server's flag is not
     * set. A positive server-reported `limit` is used as the cap.
     */
    suspend fun listDevices(): Result<DevicesListData> = withRetry {
        runCatching {
            val body = api.listDevices().bodyResult<DevicesListResponse>().getOrThrow()
            val raw = body.data ?: error("Devices response has no data")
            val currentId = tokenManager.getOrCreateDeviceId()
            // Rows whose lastSeenAt fails to parse sort as DISTANT_PAST, below every parsable
            // timestamp.
            val devices = raw.devices
                // Revoked rows are hidden and don't count against the cap.
                .filter { it.status != "revoked" }
                .map { item -> item.copy(isCurrent = item.deviceId == currentId || item.isCurrent) }
                // Current device pinned to top; then most-recently-seen first;
                // deterministic tie-break so two rows sharing a lastSeenAt
                // keep a stable order.
                .sortedWith(
                    compareByDescending<DeviceItem> { it.isCurrent }
                        .thenByDescending { runCatching { Instant.parse(it.lastSeenAt) }.getOrDefault(Instant.DISTANT_PAST) }
                        .thenBy { it.deviceId },
                )
            // A zero or negative limit counts as unknown, so a server limit of 0 yields limit = 1
            // with limitReported = false.
            val serverLimit = raw.meta?.limit?.takeIf { it > 0 }
            val meta = DevicesMeta(
                used = devices.size,
                limit = serverLimit ?: 1, // fallback when the server reports no usable limit
                familyPooled = raw.meta?.familyPooled ?: false,
                limitReported = serverLimit != null,
            )
            DevicesListData(devices, meta)
        }
    }

    suspend fun currentDeviceId(): String = tokenManager.getOrCreateDeviceId()

    suspend fun renameDevice(deviceId: String, newName: String): Result<DeviceItem> = withRetry {
        runCatching {
            // Surrounding whitespace is dropped, so "  Pixel " is sent as "Pixel".
            val body = api.renameDevice(deviceId, PatchDeviceRequest(newName.trim())).bodyResult<DeviceEnvelopeResponse>().getOrThrow()
            body.data ?: error("Rename response has no device")
        }
    }

    /**
     * Revokes a device, mapping the server's `INVALID_TARGET` error code to
     * [AppError.Vpn.CannotRevokeSelf]; any other failure goes through
     * [ErrorMapper.fromApiResponse].
     */
    suspend fun revokeDevice(deviceId: String): Result<Unit> = withRetry {
        runCatching {
            val response = api.revokeDevice(deviceId)
            if (!response.status.isSuccess()) {
                // The body is read once as text so both the code peek and the mapper see the same
                // payload.
                val raw = response.bodyAsText()
                // The code check runs before generic mapping, otherwise INVALID_TARGET would
                // surface as the mapper's generic error instead of CannotRevokeSelf.
                if (ErrorMapper.peekErrorCode(raw) == "INVALID_TARGET") {
                    throw AppError.Vpn.CannotRevokeSelf
                }
                throw ErrorMapper.fromApiResponse(response.status.value, raw, response.headers["Retry-After"])
            }
        }
    }

    /**
     * Revokes [deleteDeviceId] using the one-shot [cleanupToken]. Single
     * attempt; fails unless the server answers with an ok payload.
     */
    suspend fun limitCleanup(cleanupToken: String, deleteDeviceId: String): Result<Unit> = withRetry(maxAttempts = 1) {
        runCatching {
            val response = publicApi.limitCleanup(LimitCleanupRequest(cleanupToken, deleteDeviceId))
            // Status is checked before decoding, so an error body is never parsed as
            // LimitCleanupResponse.
            response.throwIfNotSuccessful()
            val body = response.bodyResult<LimitCleanupResponse>().getOrThrow()
            // The require throws inside runCatching, so a missing data block or an ok that is
            // false or null becomes a failed Result.
            require(body.data?.ok == true) { "limit-cleanup returned a non-ok payload" }
        }
    }
}
