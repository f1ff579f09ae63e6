package com.brivofen.core.error

/**
 * Backend error codes. Source of truth for code strings.
 * Do NOT map to localized strings here.
 */
object AppErrorCodes {
    /**
     * Each value must match the backend's error code string exactly.
     */
    const val DEVICE_LIMIT_EXCEEDED = "DEVICE_LIMIT_EXCEEDED"

    const val ACCESS_DENIED = "ACCESS_DENIED"

    const val INVALID_ACCOUNT = "INVALID_ACCOUNT"

    const val PREMIUM_REQUIRED = "PREMIUM_REQUIRED"
}
