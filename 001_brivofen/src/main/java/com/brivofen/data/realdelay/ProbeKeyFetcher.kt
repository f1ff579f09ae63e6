package com.brivofen.data.realdelay

import com.brivofen.core.error.AppError
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerializationException

/**
 * 30 min × 60 s × 1,000 ms = 1,800,000 ms, shared by the device-limit and account halts.
 */
internal const val PROBE_ENTITLEMENT_HALT_MS: Long = 30L * 60L * 1_000L

private val PROBE_LEG_RETRY = 30.minutes
private val PROBE_NETWORK_RETRY = 10.minutes
private val PROBE_CONFIG_RETRY = 24.hours
private val PROBE_MIN_RATE_RETRY = 10.minutes

/** Translates a failed key fetch's [error] into the [ProbeFetchFailure] the policy must apply. */
internal fun probeFetchFailureOf(error: Throwable?): ProbeFetchFailure = when {
    error is AppError.Vpn.PremiumRequired -> ProbeFetchFailure.Locked
    error is AppError.Vpn.DeviceLimitExceeded ->
        ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.DEVICE_LIMIT, PROBE_ENTITLEMENT_HALT_MS)
    // Must stay above the AppError.Auth branch: the first matching branch wins, and that branch
    // halts for the account instead.
    error == AppError.Auth.TooManyAttempts -> rateLimitHalt(0L)
    // Remaining auth and device-identity failures halt for the account.
    error is AppError.Auth ||
        error == AppError.Vpn.DeviceRevoked ||
        error == AppError.Vpn.DeviceNotFound ||
        error == AppError.Vpn.InvalidDeviceId ||
        error == AppError.Vpn.UpdateRequired ->
        ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.ACCOUNT, PROBE_ENTITLEMENT_HALT_MS)
    // Retry-after is floored at 10 minutes: 120 s gives 600,000 ms, while 900 s gives 900,000 ms.
    error is AppError.Network.RateLimited -> rateLimitHalt(error.retryAfterSeconds)
    error is AppError.Network.AuthBackendUnavailable -> rateLimitHalt(error.retryAfterSeconds)
    error == AppError.Network.RateLimitUnavailable -> rateLimitHalt(0L)
    error is AppError.Network.ProtocolUnavailable -> ProbeFetchFailure.ClusterLegDisabled
    error == AppError.Vpn.ServerUnavailable -> ProbeFetchFailure.Backoff(PROBE_LEG_RETRY.inWholeMilliseconds, tryOtherLeg = false)
    error == AppError.Vpn.ConnectionFailed -> ProbeFetchFailure.Backoff(PROBE_NETWORK_RETRY.inWholeMilliseconds, tryOtherLeg = true)
    // Parse and state failures count as bad config, with a 24-hour backoff and no try of the other
    // leg. A null error, or anything unlisted, ends in the 5-minute transport halt.
    error == AppError.Vpn.ConfigInvalid ||
        error is IllegalArgumentException ||
        error is IllegalStateException ||
        error is SerializationException ->
        ProbeFetchFailure.Backoff(PROBE_CONFIG_RETRY.inWholeMilliseconds, tryOtherLeg = false)
    else -> ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.TRANSPORT, 5.minutes.inWholeMilliseconds)
}

/** Rate-limit halt for the server's retry-after, never shorter than [PROBE_MIN_RATE_RETRY]. */
private fun rateLimitHalt(retryAfterSeconds: Long): ProbeFetchFailure.Halt =
    ProbeFetchFailure.Halt(
        ProbeKeyFetcher.HaltReason.RATE_LIMITED,
        maxOf(
            retryAfterSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
            PROBE_MIN_RATE_RETRY.inWholeMilliseconds,
        ),
    )
