package com.brivofen.data.trial

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Reacts to the trial becoming allowed or disallowed.
 *
 * Only the allowed flag of the current state is updated; when the
 * trial becomes allowed, a refresh is requested if the data is stale.
 */
internal class AllowedCollector(private val repository: TrialRepository) : FlowCollector<Boolean> {
    override suspend fun emit(allowed: Boolean) {
        // The copy keeps every other field of the current state.
        repository._state.update { it.copy(eligible = allowed) }
        // A disallowed value only clears the flag; no refresh is requested.
        if (allowed) repository.refreshIfStale()
    }
}
