/*
 * Runs an app graph against a StubBackend with no TLS port and uses path reports to exercise the
 * authenticated client. The first test checks that a saved token makes a report succeed and
 * registers this install as the account's device with its id, name and app version. It then checks
 * that a 401 after the token is revoked signs the session out with SESSION_REVOKED. The second
 * test marks sign-out before the 401 and expects the token cleared but no logout reason.
 */
package com.brivofen.network

import com.brivofen.StartSettings
import com.brivofen.data.auth.AuthResponse
import com.brivofen.data.auth.LogoutReason
import com.brivofen.data.paths.WalkEpisode
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The authenticated client against the backend stand-in. */
class AuthenticatedClientTest {
    private val backend = StubBackend(tlsPort = null)

    /**
     * Set in init, so the default locale is in place before any graph is built.
     */
    init {
        // A region where the origin is presumed reachable, so requests go to it directly.
        Locale.setDefault(Locale.Builder().setRegion("NL").build())
    }

    @AfterTest
    fun stop() = backend.close()

    /**
     * Directory mirrors point at the same backend and the forwarder list is empty, so no forwarder
     * address comes from settings.
     */
    private fun graph() = testGraph(StartSettings(apiBaseUrl = backend.baseUrl, directoryMirrors = backend.baseUrl, forwarders = ""))

    /**
     * A fixed clock returning 0 keeps the report's timings fixed; only its delivery matters here.
     */
    private fun report() = WalkEpisode("nl", null, emptyMap(), { 0L }).build(ConnectOutcome.CONNECTED)

    @Test
    fun `a request carries the bearer token and device headers and a gateway 401 ends the session`() = runBlocking {
        graph().use { graph ->
            val account = backend.accounts.create()
            val token = backend.accounts.issueToken(account)
            graph.tokenManager.saveAuthTokens(AuthResponse(token, account.id.toString()))

            // The first authenticated request both returns 202 and enrolls the device from the
            // request headers.
            assertEquals(202, graph.pathReportApi.report(report()).status.value)
            // single() asserts that exactly one device was enrolled.
            val device = account.devices.values.single()
            assertEquals(graph.tokenManager.getOrCreateDeviceId(), device.id)
            assertEquals(graph.deviceMetadata.deviceName(), device.name)
            assertEquals("1.0.0", device.appVersion)

            backend.accounts.revoke(token)
            // The same request after revocation gets 401, and the client reacts by ending the
            // session.
            assertEquals(401, graph.pathReportApi.report(report()).status.value)
            assertFalse(graph.tokenManager.isLoggedIn().value)
            assertNull(graph.tokenManager.getAccessTokenSync())
            assertEquals(LogoutReason.SESSION_REVOKED, graph.tokenManager.getPendingLogoutReason().value)
        }
    }

    @Test
    fun `a session ended while signing out reports no logout reason`() = runBlocking {
        graph().use { graph ->
            val account = backend.accounts.create()
            val token = backend.accounts.issueToken(account)
            graph.tokenManager.saveAuthTokens(AuthResponse(token, account.id.toString()))
            // Marked before the revocation, so the later 401 happens while sign-out is already
            // under way.
            graph.tokenManager.markSigningOut()
            backend.accounts.revoke(token)

            assertEquals(401, graph.pathReportApi.report(report()).status.value)
            assertNull(graph.tokenManager.getAccessTokenSync())
            // The token is still cleared, but no reason is queued to show the user.
            assertNull(graph.tokenManager.getPendingLogoutReason().value)
        }
    }
}
