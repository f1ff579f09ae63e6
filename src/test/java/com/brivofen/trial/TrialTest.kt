/*
 * Checks the trial lifecycle through trialRepository with a fresh signed-in account for each test.
 * The trial state has an epoch that moves once at each session end. The @BeforeEach computes the
 * expected epoch and waits for it to reach eligibility, so no test reads a state left from the
 * previous session. The tests cover the automatic offer read, a single start, refusal of a second
 * start, and refusal while signed out along with the state reset.
 */
package com.brivofen.trial

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.trial.TrialIneligibility
import com.brivofen.data.trial.TrialRefusal
import com.brivofen.data.trial.TrialStartResult
import com.brivofen.data.trial.TrialStatus
import com.brivofen.data.trial.TrialTimeLeft
import com.brivofen.data.trial.trialTimeLeft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock

class TrialTest : AccountsTestBase() {
    private val trial = graph.trialRepository
    private val auth = graph.authRepository

    /** The trial state's epoch of this test's session. */
    private var session = 0

    /** A fresh account, signed in; each session end resets the trial state once. */
    @BeforeEach
    fun signUp(): Unit = runBlocking {
        // Logging out moves the epoch by one, so a signed-in run expects the next epoch. For
        // example, epoch 2 while signed in gives session 3.
        session = trial.state.value.epoch + if (auth.isLoggedIn.value) 1 else 0
        if (auth.isLoggedIn.value) auth.logout()
        auth.completeAccountCreation(auth.createAccountNumberAccount().getOrThrow()).getOrThrow()
        // Waits until the reset for this session has landed and the new account reads as eligible.
        withTimeout(10_000) { trial.state.first { it.epoch == session && it.eligible } }
    }

    @Test
    fun `a sign-in reads the offer by itself and does not reset it`() = runBlocking {
        // Sign-in reads the offer without refresh() being called.
        val read = withTimeout(10_000) { trial.state.first { it.offer != null } }
        assertTrue(read.sessionReadDone)
        assertEquals(session, read.epoch)
    }

    @Test
    fun `a trial is offered, started once and reads back as running with its time left`() = runBlocking {
        val offered = trial.refresh()
        assertTrue(offered.canOfferStart)
        // The offer is for 3 days, and right after the start trialTimeLeft from endsAt and now
        // gives Days(3).
        assertEquals(3, offered.offer?.days)

        val started = assertIs<TrialStartResult.Started>(trial.start())
        assertTrue(started.created)
        val record = assertNotNull(trial.refresh().record)
        assertEquals(TrialStatus.ACTIVE, record.status)
        assertEquals(TrialTimeLeft.Days(3), trialTimeLeft(record.endsAt, Clock.System.now()))
        // Once the trial runs, the offer reports TRIAL_ACTIVE and the start is no longer offered.
        assertEquals(TrialIneligibility.TRIAL_ACTIVE, trial.state.value.offer?.ineligibility)
        assertFalse(trial.state.value.canOfferStart)
        // The running trial reads back as the subscription.
        assertEquals(SubscriptionOrigin.TRIAL, graph.billingRepository.getSubscription().getOrThrow().subscription?.origin)
    }

    @Test
    fun `a second start is refused and the start is no longer offered`() = runBlocking {
        assertIs<TrialStartResult.Started>(trial.start())
        // A second start is refused as ALREADY_USED, and the state is no longer fresh.
        assertEquals(TrialStartResult.Refused(TrialRefusal.ALREADY_USED), trial.start())
        assertFalse(trial.state.value.fresh)
        assertFalse(trial.state.value.canOfferStart)
    }

    @Test
    fun `signed out, a start is refused without asking and the session's state is reset`() = runBlocking {
        trial.refresh()
        val epoch = trial.state.value.epoch
        auth.logout()
        // A start while signed out is refused as NOT_AVAILABLE.
        assertEquals(TrialStartResult.Refused(TrialRefusal.NOT_AVAILABLE), trial.start())
        // The reset lands after the logout, so this waits for a later epoch that has no offer and
        // is not eligible.
        val reset = withTimeout(10_000) { trial.state.first { it.epoch > epoch } }
        assertTrue(reset.epoch > epoch)
        assertNull(reset.offer)
        assertFalse(reset.eligible)
    }
}
