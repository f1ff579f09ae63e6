package com.brivofen.data.billing.appstore

import com.brivofen.data.billing.PurchaseChannel

// What one read of the purchase channel produced: the channel, and the web checkout reason
// if there is one.
internal data class ChannelReading(
    val channel: PurchaseChannel,
    val reason: AppStoreWebCheckoutReason?,
)
