/*
 * Maps a config state to its purchase channel for the gate.
 */
@file:JvmName("AppStoreChannelGateKt")

package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.PurchaseChannel

internal fun channelOf(config: AppStoreConfigState): PurchaseChannel {
    // The offer is looked up for every state, even ones ignoring it.
    val webCheckout = config.webCheckoutOffer != null
    return when (config) {
        is AppStoreConfigState.Enabled -> if (webCheckout) PurchaseChannel.APP_STORE_AND_WEBSITE else PurchaseChannel.APP_STORE
        is AppStoreConfigState.Disabled -> if (webCheckout) PurchaseChannel.WEBSITE else PurchaseChannel.NONE
        else -> PurchaseChannel.NONE
    }
}
