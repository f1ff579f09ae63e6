package com.brivofen.data.push

import com.brivofen.data.network.runCatchingCancellable
import kotlinx.coroutines.flow.FlowCollector

/** Syncs whenever the push address changes. Failures are logged, not thrown,
 *  so collection keeps going. */
internal class AddressChangeCollector(private val registrar: PushRegistrar) : FlowCollector<PushAddress> {
    /**
     * Every emission triggers a sync, even when the same address arrives twice, because nothing
     * here filters duplicates.
     */
    override suspend fun emit(address: PushAddress) {
        runCatchingCancellable { registrar.syncIfNeeded(PushSyncTrigger.ADDRESS_CHANGED) }
            .onFailure { registrar.warn("address-change sync failed: ${it.message}") }
    }
}
