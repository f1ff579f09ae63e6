package com.brivofen.data.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The answer to "which ways may this visitor buy?", as a [PurchaseChannel]
 * stream.
 */
interface PaymentRegionGate {
    val purchaseChannel: StateFlow<PurchaseChannel>

    companion object {
        /** Always reports [PurchaseChannel.EXTERNAL]. */
        val Unrestricted: PaymentRegionGate = object : PaymentRegionGate {
            // The mutable flow is never exposed, so this stays EXTERNAL for the object's whole
            // life.
            override val purchaseChannel: StateFlow<PurchaseChannel> =
                MutableStateFlow(PurchaseChannel.EXTERNAL).asStateFlow()
        }
    }
}
