/*
 * Passes only false values on to the downstream collector and drops every true value.
 */
package com.brivofen.data.billing.whitelist

import kotlinx.coroutines.flow.FlowCollector

internal class FilterNotCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
