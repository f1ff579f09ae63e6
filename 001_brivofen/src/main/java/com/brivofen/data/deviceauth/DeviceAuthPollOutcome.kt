package com.brivofen.data.deviceauth

import com.brivofen.core.error.AppError

/**
 * Result of one device-authorization poll.
 */
sealed interface DeviceAuthPollOutcome {
    /** The user has not approved yet; keep polling at [intervalSeconds]. */
    data class Pending(val intervalSeconds: Long?) : DeviceAuthPollOutcome

    /** Approved; carries the resulting [claim]. */
    data class Authorized(val claim: DeviceAuthClaim) : DeviceAuthPollOutcome

    /** Back off [retryAfterSeconds] before the next poll. */
    data class Throttled(val retryAfterSeconds: Long?) : DeviceAuthPollOutcome

    /** The device code is no longer valid. */
    data object Gone : DeviceAuthPollOutcome

    /** The user rejected the request. */
    data object Denied : DeviceAuthPollOutcome

    /** Any other failure, described by [error]. */
    data class Failed(val error: AppError) : DeviceAuthPollOutcome
}
