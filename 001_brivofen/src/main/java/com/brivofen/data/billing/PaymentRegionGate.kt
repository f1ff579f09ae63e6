package com.brivofen.data.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Decides whether payments may be offered on this device. */
interface PaymentRegionGate {
    /**
     * As a StateFlow, it always holds a current value, and collectors also see later changes.
     */
    val paymentsOffered: StateFlow<Boolean>

    companion object {
        /** A gate that always offers payments. */
        val unrestricted: PaymentRegionGate = object : PaymentRegionGate {
            // Fixed at true and never changes.
            override val paymentsOffered: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()
        }
    }
}
