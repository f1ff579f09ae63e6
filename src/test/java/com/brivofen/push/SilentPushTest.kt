/*
 * Checks how the silent push handler treats an entitlement-changed push. While signed out it
 * ignores the push without marking the nid as seen. Signed in, it re-reads entitlements and
 * reports UPDATED only once per nid. A push of another type is ignored even with a new nid.
 */
package com.brivofen.push

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.push.PUSH_TYPE_ENTITLEMENT_CHANGED
import com.brivofen.data.push.SilentPushOutcome
import com.brivofen.data.push.parsePushPayload
import com.brivofen.stubs.backend.ServerRoutes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class SilentPushTest : AccountsTestBase() {
    /**
     * parsePushPayload returns a nullable result; this type and nid are expected to parse.
     */
    private val push = parsePushPayload(mapOf("type" to PUSH_TYPE_ENTITLEMENT_CHANGED, "nid" to "n-1"))!!

    @Test
    fun `a silent push re-reads the entitlements once per nid, and waits for a session`() = runBlocking {
        val handler = graph.silentPushHandler
        // Signed out: ignored, and the nid stays unseen.
        assertEquals(SilentPushOutcome.IGNORED, handler.handle(push, 10.seconds))
        val auth = graph.authRepository
        auth.run { completeAccountCreation(createAccountNumberAccount().getOrThrow()).getOrThrow() }
        // The entitlement changed on the backend (test code only).
        backend.area<ServerRoutes>().premiumAccounts += auth.ownerUserId.value!!

        assertEquals(SilentPushOutcome.UPDATED, handler.handle(push, 10.seconds))
        // The working set ticket now shows premium, which the handler fetched from the backend.
        assertTrue(graph.workingSetRepository.ticket.value!!.isPremium)
        // The second delivery of nid n-1 is recognised and ignored.
        assertEquals(SilentPushOutcome.IGNORED, handler.handle(push, 10.seconds))
        // A new nid does not help here; this push type does not trigger an entitlement re-read.
        assertEquals(SilentPushOutcome.IGNORED, handler.handle(push.copy(type = "billing.referral_reward", nid = "n-2"), 10.seconds))
    }
}
