package com.brivofen.data.billing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forward-side of [PaymentOptionKeysFlow]: extracts the `keys`
 * of each emitted map into a Set.
 */
class PaymentOptionKeysCollector(
    private val downstream: FlowCollector<Set<PaymentOption>>,
) : FlowCollector<Map<PaymentOption, *>> {
    /**
     * Every map yields exactly one emission; an empty map emits an empty set.
     */
    override suspend fun emit(value: Map<PaymentOption, *>) {
        downstream.emit(value.keys)
    }
}
