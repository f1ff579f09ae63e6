/*
 * Follows the whitelist quota through one session. The first answer after sign-up is a free plan
 * with a zero limit, which still needs a claim and counts as exhausted, and it is saved under the
 * whitelist_quota_v2 preference. refreshIfStale leaves a fresh answer alone, while refresh reads
 * it again. A noted quota-exceeded refusal then replaces the state with source REFUSAL.
 */
package com.brivofen.whitelist

import com.brivofen.auth.AccountsTestBase
import com.brivofen.core.error.AppError
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class WhitelistQuotaTest : AccountsTestBase() {
    private val routes = backend.area<WhitelistRoutes>()
    private val quota = graph.whitelistQuotaRepository

    @Test
    fun `the quota is read on sign-in and cached, an exhausted one is refused, and a refusal is noted`() = runBlocking {
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        // Seconds since the epoch, the unit of the refusal's reset time below and the time passed
        // to freeClaimNeededAt.
        val now = System.currentTimeMillis() / 1000
        // A free account that has not claimed this month's allowance has nothing to spend.
        val read = assertNotNull(withTimeout(10_000) { quota.state.first { it?.source == WhitelistQuotaSource.ANSWER } })
        assertEquals("free", read.plan)
        assertEquals(0L, read.limitBytes)
        assertTrue(read.freeClaimNeededAt(now))
        assertEquals("free", assertNotNull(quota.exhaustedRefusal()).plan)
        // Saved for the next start just after it is published.
        withTimeout(5_000) { while (graph.preferences.getString("whitelist_quota_v2") == null) delay(20) }

        // A fresh answer is not asked again unless forced.
        val reads = routes.quotaReads.get()
        // The half-second delay gives any background read that refreshIfStale might start time to
        // reach the stub before the count is compared.
        quota.refreshIfStale()
        delay(500)
        assertEquals(reads, routes.quotaReads.get())
        quota.refresh()
        assertEquals(reads + 1, routes.quotaReads.get())

        // A refusal whose used bytes equal its 5,000-byte limit, resetting an hour from now,
        // becomes the published state and is reported as exhausted with that limit.
        quota.noteRefusal(AppError.Vpn.WhitelistQuotaExceeded(limitBytes = 5_000, usedBytes = 5_000, resetsAtEpochSeconds = now + 3_600))
        assertEquals(WhitelistQuotaSource.REFUSAL, quota.state.value?.source)
        assertEquals(5_000L, quota.exhaustedRefusal()?.limitBytes)
    }
}
