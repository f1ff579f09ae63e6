/*
 * Supplies the device data attached to a free-feed claim; None sends neither field, while
 * fromTrial reuses a trial signal source for the Android ID hash.
 */
package com.brivofen.data.whitelist

import com.brivofen.data.trial.TrialDeviceSignals

/**
 * Device signals sent with a free-feed claim.
 */
interface WhitelistFreeDeviceSignals {
    suspend fun claimRequest(): WhitelistFreeClaimRequest

    companion object {
        val None = object : WhitelistFreeDeviceSignals {
            override suspend fun claimRequest() = WhitelistFreeClaimRequest(
                androidIdHash = null,
                deviceCheck = null,
            )
        }

        fun fromTrial(trial: TrialDeviceSignals): WhitelistFreeDeviceSignals =
            object : WhitelistFreeDeviceSignals {
                // A throwing androidIdHash call yields a null hash rather than failing the claim,
                // and deviceCheck is always null here.
                override suspend fun claimRequest() = WhitelistFreeClaimRequest(
                    androidIdHash = runCatching { trial.androidIdHash() }.getOrNull(),
                    deviceCheck = null,
                )
            }
    }
}
