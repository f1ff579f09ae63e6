package com.brivofen.data.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow of maps keyed by [PaymentOption] to a Flow of their
 * key sets.
 */
class PaymentOptionKeysFlow(
    private val source: Flow<Map<PaymentOption, *>>,
) : Flow<Set<PaymentOption>> {
    /**
     * Each collect starts a fresh collection of source; nothing is shared or cached.
     */
    override suspend fun collect(collector: FlowCollector<Set<PaymentOption>>) {
        source.collect(PaymentOptionKeysCollector(collector))
    }
}
