/*
 * Three outcomes of a free-feed claim: Claimed, Refused with a VPN error and an optional retry
 * delay in seconds, or Failed with any AppError.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError

sealed interface WhitelistFreeClaimResult {
    data object Claimed : WhitelistFreeClaimResult

    data class Refused(
        val error: AppError.Vpn,
        val retryAfterSeconds: Long? = null,
    ) : WhitelistFreeClaimResult

    data class Failed(val error: AppError) : WhitelistFreeClaimResult
}
