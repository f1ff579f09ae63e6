/*
 * Turns a stream of App Store config states into an always-current purchase channel for the
 * paywall, and separately journals later channel or reason changes. Both flows derive the channel
 * through the shared channelOf mapping, each running in the supplied scope. The gate starts work
 * at construction, so that scope must be active by then.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.PaymentRegionGate
import com.brivofen.data.billing.PurchaseChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Reduces the App Store config to the [PurchaseChannel] the paywall branches on.
 *
 * - [AppStoreConfigState.Enabled] → [PurchaseChannel.APP_STORE_AND_WEBSITE] when a web checkout offer
 *   exists, otherwise [PurchaseChannel.APP_STORE].
 * - [AppStoreConfigState.Disabled] → [PurchaseChannel.WEBSITE] when a web checkout offer exists,
 *   otherwise [PurchaseChannel.NONE].
 * - Any other state → [PurchaseChannel.NONE].
 *
 * Also emits a journal entry when the resolved channel changes after start. The initial resolution
 * is not journaled.
 */
class AppStoreChannelGate(
    config: StateFlow<AppStoreConfigState>,
    scope: CoroutineScope,
) : PaymentRegionGate {

    /**
     * Eager sharing, seeded with the current config's channel, makes value correct right after
     * construction; StateFlow also drops an emission that equals the current channel.
     */
    override val purchaseChannel: StateFlow<PurchaseChannel> =
        config.map { channelOf(it) }.stateIn(scope, SharingStarted.Eagerly, channelOf(config.value))

    init {
        // Journal only changes after start: `drop(1)` skips the initial resolution.
        // The reading includes the web checkout reason, so a change of reason alone is journaled too.
        scope.launch {
            // Equal readings are collapsed, so two successive Enabled configs without an offer
            // both yield (APP_STORE, null) and are considered once.
            config.map { ChannelReading(channelOf(it), it.webCheckoutOffer?.reason) }
                .distinctUntilChanged()
                .drop(1)
                .collect { reading ->
                    journalPurchaseChannel(reading.channel, reading.reason)
                }
        }
    }
}

