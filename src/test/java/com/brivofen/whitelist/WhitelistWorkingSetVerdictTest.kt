/*
 * Checks that a working set issued after the quota answer can carry the exhausted verdict without
 * a quota read. After the free claim, the stub records the whole free allowance as used by the
 * signed-in user. A forced working-set refresh more than a second later then publishes a quota
 * with source WORKING_SET, whose refusal reports that use. The stub's count of quota reads stays
 * unchanged throughout.
 */
package com.brivofen.whitelist

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class WhitelistWorkingSetVerdictTest : AccountsTestBase() {
    private val quota = graph.whitelistQuotaRepository

    @Test
    fun `a working set issued after the quota answer that says exhausted refuses without a quota read`() = runBlocking {
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        withTimeout(10_000) { quota.state.first { it?.source == WhitelistQuotaSource.ANSWER } }
        assertEquals(WhitelistFreeClaimResult.Claimed, graph.whitelistFreeClaims.claim())
        val routes = backend.area<WhitelistRoutes>()
        // Records use of exactly the free allowance for the current user, so used equals the
        // limit.
        routes.recordUse(graph.authRepository.currentUser.first()!!.userId.toLong(), WhitelistRoutes.FREE_BYTES)
        // Taken before the refresh; a quota read caused by the refresh would raise this count.
        val reads = routes.quotaReads.get()

        // Issued in a later second than the claim's answer.
        delay(1_100)
        // force = true fetches even though the stored working set is still fresh.
        graph.workingSetRepository.refresh(force = true)
        withTimeout(10_000) { quota.state.first { it?.source == WhitelistQuotaSource.WORKING_SET } }
        assertEquals(WhitelistRoutes.FREE_BYTES, assertNotNull(quota.exhaustedRefusal()).usedBytes)
        assertEquals(reads, routes.quotaReads.get())
    }
}
