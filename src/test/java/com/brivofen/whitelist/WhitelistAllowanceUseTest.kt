/*
 * Checks the free whitelist allowance against use counted by the backend. The test signs up, waits
 * for the quota state to come from the backend's answer, and claims the free allowance. It then
 * records 90% use, which must warn without refusing, and the remaining tenth, which must exhaust
 * the allowance and produce a refusal that reports the full limit.
 */
package com.brivofen.whitelist

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WhitelistAllowanceUseTest : AccountsTestBase() {
    private val quota = graph.whitelistQuotaRepository

    @Test
    fun `use counted by the backend warns at the warn ratio and refuses once the allowance is spent`() = runBlocking {
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        // Waits up to 10 s for the quota state to be sourced from the backend's answer before
        // claiming.
        withTimeout(10_000) { quota.state.first { it?.source == WhitelistQuotaSource.ANSWER } }
        assertEquals(WhitelistFreeClaimResult.Claimed, graph.whitelistFreeClaims.claim())
        // The backend records use per numeric account id, so the user id is parsed as a Long.
        val account = graph.authRepository.currentUser.first()!!.userId.toLong()
        val routes = backend.area<WhitelistRoutes>()

        // Nine tenths of FREE_BYTES reaches the warn ratio, so isNearLimit is set but there is no
        // refusal yet.
        routes.recordUse(account, WhitelistRoutes.FREE_BYTES * 9 / 10)
        val near = assertNotNull(quota.refresh())
        assertTrue(near.isNearLimit)
        assertNull(quota.exhaustedRefusal())

        // Adding the last tenth brings use to FREE_BYTES, so the refusal reports the limit and the
        // use as equal.
        routes.recordUse(account, WhitelistRoutes.FREE_BYTES / 10)
        assertTrue(assertNotNull(quota.refresh()).exhausted)
        val refusal = assertNotNull(quota.exhaustedRefusal())
        assertEquals(WhitelistRoutes.FREE_BYTES, refusal.limitBytes)
        assertEquals(WhitelistRoutes.FREE_BYTES, refusal.usedBytes)
        // The free claim was made earlier, so no further claim is needed.
        assertFalse(graph.whitelistFreeClaims.claimNeeded())
    }
}
