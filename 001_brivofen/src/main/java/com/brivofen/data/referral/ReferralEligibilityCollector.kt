package com.brivofen.data.referral

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Mirrors each collected eligibility value into the repository state as-is.
internal class ReferralEligibilityCollector(private val repository: ReferralRepository) : FlowCollector<Boolean> {
    /**
     * Only the eligible field is replaced, and update retries its copy if another writer changed
     * the state in between.
     */
    override suspend fun emit(value: Boolean): Unit = repository._state
        .update { it.copy(eligible = value) }
}
