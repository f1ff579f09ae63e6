/*
 * Checks what a signed-in session loads and what logout and deletion remove: the profile and tier,
 * a web session token, and the account number, which is forgotten after deletion. Each test signs
 * up a new account through signUp.
 */
package com.brivofen.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.SessionTokenException
import com.brivofen.data.subscription.Tier
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SessionTest : AccountsTestBase() {
    private val auth = graph.authRepository

    private suspend fun signUp(): String =
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }.accountNumber

    @Test
    fun `profile and tier load for the session`() = runBlocking {
        val number = signUp()
        val profile = auth.getUserProfile().getOrThrow()
        // The profile holds only the last four digits of the account number.
        assertEquals(number.takeLast(4), profile.accountNumberLast4)
        assertEquals(Tier.Free, auth.tier.value)
        assertTrue(auth.tierConfirmed.value)
        // Loading the profile confirms the tier, and checkSession answers the same Free tier.
        assertEquals(Tier.Free, auth.checkSession().getOrThrow())
    }

    @Test
    fun `a web session token is issued for a signed-in user and refused without one`() = runBlocking {
        signUp()
        assertTrue(auth.getSessionToken().getOrThrow().isNotBlank())
        auth.logout()
        // Without a session the token request fails with the Unauthorized object itself, which
        // assertSame compares.
        assertSame(SessionTokenException.Unauthorized, auth.getSessionToken().exceptionOrNull())
    }

    @Test
    fun `logout clears the session and deleting the account forgets its number`() = runBlocking {
        val number = signUp()
        auth.getUserProfile().getOrThrow()
        auth.logout()
        assertFalse(auth.isLoggedIn.value)
        // The session watch and logout both drop per-session state.
        assertFalse(auth.tierConfirmed.value)

        // Signs in again with the kept number so the account is deleted from a live session.
        auth.loginWithAccountNumber(number).getOrThrow()
        auth.deleteAccount().getOrThrow()
        assertFalse(auth.isLoggedIn.value)
        assertNull(auth.lastUsedAccountNumber())
        // After deletion the last-used number is cleared, and the backend refuses the number as
        // invalid.
        assertSame(AppError.Auth.InvalidAccountNumber, auth.loginWithAccountNumber(number).exceptionOrNull())
    }
}
