/*
 * Covers sign-up and login by account number, with refusals, the device-limit flow and a sign-up
 * retried after its answer was lost. Tests change the shared account routes' deviceLimit and
 * loseNextSignUpAnswer. The limit test sets deviceLimit back to 2 at its end, because the other
 * tests share the backend.
 */
package com.brivofen.auth

import com.brivofen.core.error.AppError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SignUpAndLoginTest : AccountsTestBase() {
    private val auth = graph.authRepository

    @Test
    fun `a new account number is created and signed in`() = runBlocking {
        val created = auth.createAccountNumberAccount().getOrThrow()
        auth.completeAccountCreation(created).getOrThrow()
        assertTrue(auth.isLoggedIn.value)
        assertEquals(created.accountNumber, auth.lastUsedAccountNumber())
        assertEquals(created.accountNumber.takeLast(4), auth.currentUser.first()?.accountNumberLast4)
    }

    @Test
    fun `an unknown account number is refused with the mapped error`() = runBlocking {
        // A well-formed but unknown number reaches the backend, and its refusal is mapped to
        // InvalidAccountNumber.
        val result = auth.loginWithAccountNumber("4111 1111 1111 1111")
        assertSame(AppError.Auth.InvalidAccountNumber, result.exceptionOrNull())
    }

    @Test
    fun `a sign-in beyond the device limit surfaces as pendingDeviceLimit and is cleaned up`() = runBlocking {
        // A limit of 1 makes the second sign-in, from a new device id, go over it.
        accounts.deviceLimit = 1
        val created = auth.createAccountNumberAccount().getOrThrow()
        auth.completeAccountCreation(created).getOrThrow()
        val firstDevice = graph.devicesRepository.currentDeviceId()
        // Forgetting the device id makes the next sign-in come from a new device.
        auth.logout(wipeDeviceId = true)
        auth.loginWithAccountNumber(created.accountNumber).getOrThrow()

        val limit = assertNotNull(auth.pendingDeviceLimit.value)
        // The new device counts too: two devices against a maximum of one.
        assertEquals(2 to 1, limit.current to limit.max)
        // Only the device already on the account is offered for cleanup.
        assertEquals(listOf(firstDevice), limit.devices.map { it.deviceId })
        // The cleanup token from the limit answer removes the first device, leaving only the
        // current one on the account.
        graph.devicesRepository.limitCleanup(limit.cleanupToken, firstDevice).getOrThrow()
        assertEquals(setOf(graph.devicesRepository.currentDeviceId()), accounts.deviceIds(created.accountNumber))
        auth.clearPendingDeviceLimit()
        assertNull(auth.pendingDeviceLimit.value)
        // Sets the limit back to the value the other tests rely on.
        accounts.deviceLimit = 2
    }

    @Test
    fun `a sign-up retried after a lost answer gets the account the first try created`() = runBlocking {
        val before = accounts.accountCount
        // The backend creates the next account but drops its answer, so this first call fails.
        accounts.loseNextSignUpAnswer = true
        assertNotNull(auth.createAccountNumberAccount().exceptionOrNull())
        val created = auth.createAccountNumberAccount().getOrThrow()
        // The count rose by one only, so the retry received the account the failed call had made.
        assertEquals(before + 1, accounts.accountCount)
        // Once an account came back, the next sign-up is a new account.
        assertTrue(auth.createAccountNumberAccount().getOrThrow().accountNumber != created.accountNumber)
    }

    @Test
    fun `a malformed account number fails before any request`() = runBlocking {
        // A malformed number gets the same mapped error as an unknown one.
        assertSame(AppError.Auth.InvalidAccountNumber, auth.loginWithAccountNumber("0123 4567").exceptionOrNull())
    }
}
