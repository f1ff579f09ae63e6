/*
 * Exposes the device region's purchase channel as a StateFlow that callers observe. Two fixed
 * gates are provided: one always offers hosted-site purchases, the other offers nothing.
 */
package com.brivofen.data.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-region purchase gate: tells which purchase paths exist from the device's region.
 */
interface PaymentRegionGate {
    /** Purchase channel for this device's region. */
    val purchaseChannel: StateFlow<PurchaseChannel>

    companion object {
        /** Gate off — always [PurchaseChannel.EXTERNAL]. */
        val unrestricted: PaymentRegionGate = object : PaymentRegionGate {
            // asStateFlow hides the mutable flow and nothing else holds it, so the value never
            // changes and collectors receive only EXTERNAL.
            override val purchaseChannel: StateFlow<PurchaseChannel> =
                MutableStateFlow(PurchaseChannel.EXTERNAL).asStateFlow()
        }

        /**
         * Fail-closed gate: always [PurchaseChannel.NONE], so no purchase path is offered.
         */
        val closed: PaymentRegionGate = object : PaymentRegionGate {
            // Same construction with NONE, so offersPurchase is false for every collector.
            override val purchaseChannel: StateFlow<PurchaseChannel> =
                MutableStateFlow(PurchaseChannel.NONE).asStateFlow()
        }
    }
}
