/*
 * Drives the referral flow against the backend through the graph's auth and referral repositories.
 * One account signs up and reads its invite, a second account takes the invite link and claims it,
 * and the first account signs back in to see the credit. Other tests check claims that fail
 * locally before any request, refusal of one's own code, repeated claims, and code parsing with no
 * backend at all. The helpers signUp and program are shared by the tests, and every test that
 * signs in ends with a logout.
 */
package com.brivofen.referral

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.referral.ReferralClaimResult
import com.brivofen.data.referral.ReferralClaimSource
import com.brivofen.data.referral.ReferralCode
import com.brivofen.data.referral.ReferralDate
import com.brivofen.data.referral.ReferralHistoryKind
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.data.referral.ReferralRefusal
import com.brivofen.data.referral.ReferralRetryReason
import com.brivofen.stubs.backend.ReferralRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The graph and the backend come from AccountsTestBase, so the repositories below talk to that
 * backend.
 */
class ReferralTest : AccountsTestBase() {
    private val auth = graph.authRepository
    private val referral = graph.referralRepository
    /**
     * Holds the backend's reward table and its count of claims received, which the assertions
     * compare against.
     */
    private val routes = backend.area<ReferralRoutes>()

    private suspend fun signUp(): String =
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }.accountNumber

    /**
     * Refreshes the program and fails the test unless it is Enabled, returning it already narrowed
     * to that type.
     */
    private suspend fun program(): ReferralProgram.Enabled = assertIs(referral.refresh().program)

    @Test
    fun `one account's invite is claimed by another and both states refresh`() = runBlocking {
        val referrer = signUp()
        // Waits for eligibility before program() runs, because program() asserts Enabled.
        withTimeout(5_000) { referral.state.first { it.eligible } }
        val invite = program()
        val code = invite.code!!
        assertEquals(ReferralCode.display(code), invite.codeDisplay)
        // A new account starts with the intro unseen, and markIntroSeen flips the flow to true.
        referral.introSeen.first { !it }
        referral.markIntroSeen()
        referral.introSeen.first { it }
        // Signing out here lets the next signUp create a separate account to act as the claimer.
        auth.logout()

        signUp()
        assertTrue(program().invited.canClaim)
        // The invite link arrives from outside, is held until taken, then claimed.
        referral.deliverIncomingCode(ReferralCode.extract(invite.links!!.web)!!, ReferralClaimSource.APP_LINK)
        // The delivered code is held until consumeIncomingCode clears it, so first() reads it back
        // along with its source.
        val incoming = referral.incomingCodes.first()
        referral.consumeIncomingCode()
        val applied = assertIs<ReferralClaimResult.Applied>(referral.claim(incoming.code, incoming.source))
        assertTrue(applied.newlyAttributed)
        // The bonus comes per plan, in the same order as the backend's reward list, counted in
        // referee days.
        assertEquals(routes.rewards.map { it.refereeDays }, applied.bonusByPlan.map { it.days })
        // The claim refetches the claimer's state on its own.
        withTimeout(10_000) {
            // The refetch that follows a claim runs on its own, so this waits up to 10 s for the
            // state to show the attribution.
            referral.state.first { (it.program as? ReferralProgram.Enabled)?.invited?.attributed == true }
        }
        assertFalse(program().invited.canClaim)
        auth.logout()

        // The referrer signs back in with the account number that signUp returned.
        auth.loginWithAccountNumber(referrer).getOrThrow()
        withTimeout(5_000) { referral.state.first { it.eligible } }
        val credited = program()
        // One attribution yields exactly one GRANT entry. Its date is today's local date, and the
        // total days equal the first reward's referrer days.
        assertEquals(1, credited.stats.attributed)
        val today = LocalDate.now()
        val grant = credited.history.single()
        assertEquals(ReferralHistoryKind.GRANT, grant.kind)
        assertEquals(ReferralDate(today.year, today.monthValue, today.dayOfMonth), grant.date)
        assertEquals(routes.rewards.first().referrerDays, credited.stats.daysTotal)
        auth.logout()
    }

    @Test
    fun `a malformed code is refused before any request, and signed out a claim waits for sign-in`() = runBlocking {
        // A claim while signed out is not refused. It returns RetryLater with SIGN_IN_REQUIRED
        // instead.
        val signedOut = assertIs<ReferralClaimResult.RetryLater>(referral.claim("ABCD-EFGH", ReferralClaimSource.MANUAL))
        assertEquals(ReferralRetryReason.SIGN_IN_REQUIRED, signedOut.reason)
        signUp()
        val before = routes.claimsReceived.get()
        // U is outside the alphabet; a 7-character code is too short.
        for (input in listOf("ABCD-EFGU", "ABC-DEFG", "see you soon")) {
            assertEquals(ReferralClaimResult.Refused(ReferralRefusal.INVALID_CODE), referral.claim(input, ReferralClaimSource.MANUAL))
        }
        assertEquals(before, routes.claimsReceived.get())
        auth.logout()
    }

    @Test
    fun `the own code is refused and a repeated claim is applied without a new attribution`() = runBlocking {
        // The code belongs to the account that is still signed in, so claiming it is refused as
        // OWN_CODE.
        val code = signUp().let { program().code!! }
        assertEquals(ReferralClaimResult.Refused(ReferralRefusal.OWN_CODE), referral.claim(code, ReferralClaimSource.MANUAL))
        auth.logout()
        signUp()
        assertIs<ReferralClaimResult.Applied>(referral.claim(code, ReferralClaimSource.MANUAL))
        // A repeated claim by the same claimer is still Applied, but newlyAttributed is false.
        val again = assertIs<ReferralClaimResult.Applied>(referral.claim(code, ReferralClaimSource.MANUAL))
        assertFalse(again.newlyAttributed)
        auth.logout()
    }

    @Test
    fun `codes are read from links, referrers and free text in canonical form`() {
        // Confusable glyphs fold (I and L to 1, O to 0), separators drop.
        assertEquals("1010ABCD", ReferralCode.extract("my code: i0lo-abcd!"))
        // The code is taken from the /r/ path segment even with a www host and a locale prefix,
        // and is then uppercased with its hyphen dropped.
        assertEquals("ABCDEFGH", ReferralCode.extract("https://www.invite-host.example/en/r/abcd-efgh/"))
        // The code is found inside the percent-encoded ref= value of the referrer query parameter.
        assertEquals("ABCDEFGH", ReferralCode.extract("https://play.google.com/store/apps/details?id=x&referrer=ref%3Dabcd-efgh"))
        // A link on another host, or on a port other than 443, is not an invite.
        assertNull(ReferralCode.extract("https://elsewhere.test/r/ABCDEFGH1"))
        assertNull(ReferralCode.extract("https://invite-host.example:8443/r/ABCD-EFGH x"))
        assertEquals("ABCD-EFGH", ReferralCode.display("ABCDEFGH"))
    }
}
