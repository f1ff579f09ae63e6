/*
 * Checks the free monthly whitelist allowance against the stub backend. After sign-up the first
 * quota answer arrives. One claim succeeds and sets the limit to the stub's free allowance. A
 * second claim is then refused with a device-used error, and the claim service publishes that
 * error's reset time as refusedUntil.
 */
package com.brivofen.whitelist

import com.brivofen.auth.AccountsTestBase
import com.brivofen.core.error.AppError
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistQuotaSource
import com.brivofen.stubs.backend.WhitelistRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull

class WhitelistFreeClaimTest : AccountsTestBase() {
    private val claims = graph.whitelistFreeClaims

    @Test
    fun `the free monthly allowance is claimed once and a second claim is refused until the month ends`() = runBlocking {
        graph.authRepository.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        // Waits up to ten seconds for the quota answer from sign-up, so the claim starts only
        // after a quota read has been published.
        withTimeout(10_000) { graph.whitelistQuotaRepository.state.first { it?.source == WhitelistQuotaSource.ANSWER } }

        assertEquals(WhitelistFreeClaimResult.Claimed, claims.claim())
        // The claim's answer carries the new quota.
        assertEquals(WhitelistRoutes.FREE_BYTES, graph.whitelistQuotaRepository.state.value?.limitBytes)
        // With the allowance claimed, the quota no longer counts as exhausted and no further claim
        // is wanted.
        assertNull(graph.whitelistQuotaRepository.exhaustedRefusal())
        assertFalse(claims.claimNeeded())

        val second = assertIs<WhitelistFreeClaimResult.Refused>(claims.claim())
        val used = assertIs<AppError.Vpn.WhitelistFreeDeviceUsed>(second.error)
        // The refusal's reset time, in epoch seconds, is also what the claim service publishes as
        // the date until which claims are refused.
        assertEquals(used.resetsAtEpochSeconds, claims.refusedUntil.value)
    }
}
