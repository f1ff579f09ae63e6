/*
 * Builds the device-limit error from a server payload and supplies a retry wrapper for auth calls
 * with fixed attempt and delay limits.
 */
package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.data.network.withRetry

internal fun DeviceLimitPayload.toDeviceLimitExceeded(): AppError.Vpn.DeviceLimitExceeded? {
  // A null, empty or whitespace-only cleanup token yields null, so callers get no error object.
  val token = cleanupToken?.takeIf { it.isNotBlank() } ?: return null
  if (devices.isEmpty()) return null
  return AppError.Vpn.DeviceLimitExceeded(
    current = current,
    max = max,
    cleanupToken = token,
    devices = devices.map {
      // Each payload device maps one-to-one, in order, to a DeviceLimitDevice.
      DeviceLimitDevice(
        deviceId = it.deviceId,
        deviceName = it.deviceName,
        deviceOs = it.deviceOs,
        firstSeenAtIso = it.firstSeenAt,
        lastSeenAtIso = it.lastSeenAt,
      )
    },
  )
}

/**
 * At most 3 attempts; the delay starts at 1 s and is capped at 10 s.
 */
internal suspend fun <T> withAuthRetry(block: suspend () -> Result<T>): Result<T> =
  withRetry(
    maxAttempts = 3,
    initialDelayMillis = 1_000L,
    maxDelayMs = 10_000L,
    block = block,
  )
