/*
 * Checks that the push registrar registers this install's push address with the backend once a
 * session starts. It also checks that the registration is re-sent when the address changes and
 * removed during sign-out while the token still works. The tests set addresses through
 * StubPushAddressSource and read the backend's NotificationRoutes registrations. awaitRegistered
 * polls those registrations until exactly one exists and its address matches.
 */
package com.brivofen.push

import com.brivofen.auth.AccountsTestBase
import com.brivofen.data.push.PushAddress
import com.brivofen.data.push.PushAddressType
import com.brivofen.stubs.backend.NotificationRoutes
import com.brivofen.stubs.push.StubPushAddressSource
import com.brivofen.stubs.push.StubPushPresenter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PushRegistrationTest : AccountsTestBase() {
    private val auth = graph.authRepository
    private val registrations = backend.area<NotificationRoutes>().registrations
    /**
     * Cast to the stub type so the test can replace the address by writing to its flow.
     */
    private val addressSource = graph.pushAddressSource as StubPushAddressSource

    private suspend fun signUp() {
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }
    }

    /** The address the push service stand-in handed out for the session. */
    private suspend fun handedOut(): String = withTimeout(10_000) { addressSource.address.first { it != null }!!.value }

    /** Waits until the backend holds [expected] as this install's address. */
    private suspend fun awaitRegistered(expected: String) = withTimeout(10_000) {
        // singleOrNull is null when there is no registration or more than one, so the loop runs
        // until exactly one holds the expected address.
        while (registrations.values.singleOrNull()?.get("address")?.jsonPrimitive?.content != expected) delay(20)
    }

    @Test
    fun `the registration is sent after login and removed before logout`() = runBlocking {
        assertTrue(registrations.isEmpty())
        signUp()
        // The session start asks the push service for an address and registers it.
        awaitRegistered(handedOut())
        val body = registrations.values.single()
        // provider and platform are sent as the fixed strings "fcm" and "android".
        assertEquals("fcm", body["provider"]?.jsonPrimitive?.content)
        assertEquals("android", body["platform"]?.jsonPrimitive?.content)
        // The session start also clears shown notifications through the presenter.
        assertTrue((graph.pushPresenter as StubPushPresenter).cancelAllCalls > 0)
        // Sign-out removes it while the token is still good (a later DELETE would be refused).
        auth.logout()
        // No wait is needed: logout has already deleted the registration when it returns.
        assertTrue(registrations.isEmpty())
    }

    @Test
    fun `a new push address is registered again, and an aborted sign-out restores the registration`() = runBlocking {
        signUp()
        awaitRegistered(handedOut())
        // Writing a new address to the flow stands for the push service rotating the token.
        addressSource.address.value = PushAddress("rotated-address", PushAddressType.FCM_TOKEN)
        awaitRegistered("rotated-address")

        graph.pushRegistrar.unregisterBeforeSignOut()
        assertTrue(registrations.isEmpty())
        // Undoing the sign-out registers the current, rotated address again rather than the first
        // one.
        graph.pushRegistrar.resumeAfterAbortedSignOut()
        awaitRegistered("rotated-address")
        // Signing out at the end deletes the registration.
        auth.logout()
    }
}
