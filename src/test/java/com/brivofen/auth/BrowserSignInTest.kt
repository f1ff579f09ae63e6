/*
 * Runs the browser sign-in without a browser. It builds the auth URL for a page, fetches it
 * without following redirects and reads the query of the redirect to the app's callback.
 * parseCallback turns those parameters into a Code or a Failure, and a Code is exchanged for
 * tokens through authRepository. The tests cover a normal sign-up, a linking conflict when one
 * email arrives through two providers, and a forged state.
 */
package com.brivofen.auth

import com.brivofen.data.auth.AuthException
import com.brivofen.data.auth.web.WebAuthCallbackResult
import com.brivofen.data.auth.web.WebAuthPage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class BrowserSignInTest : AccountsTestBase() {
    private val flow = graph.webAuthFlow

    /** Opens the sign-in page as the browser would and returns the callback's query parameters. */
    private fun signInOnPage(page: WebAuthPage, email: String, provider: String): Map<String, String> {
        // The email and provider added to the query let the backend's page answer at once for that
        // user and provider.
        val url = flow.buildAuthUrl(graph.settings.webBaseUrl, "en-us", page) + "&email=$email&provider=$provider"
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed because the target uses the app's own scheme. The test reads
        // the Location header instead.
        connection.instanceFollowRedirects = false
        val location = URI(connection.getHeaderField("Location"))
        assertEquals("brivofen://auth/callback", "${location.scheme}://${location.host}${location.path}")
        // Splits the raw query on '&' and decodes each value. For example, "code=a%2Bb&state=x"
        // gives code to "a+b" and state to "x". Keys are not decoded, and associate keeps the last
        // value of a repeated key.
        return location.rawQuery.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    }

    @Test
    fun `the browser callback is parsed and its code exchanged for a session`() = runBlocking {
        val code = assertIs<WebAuthCallbackResult.Code>(flow.parseCallback(signInOnPage(WebAuthPage.SIGNUP, "ana@mail.test", "google")))
        val tokens = graph.authRepository.exchangeCodeForTokens(code.authCode, code.codeVerifier).getOrThrow()
        assertTrue(graph.authRepository.isLoggedIn.value)
        assertEquals(tokens.userId, graph.authRepository.currentUser.first()?.userId)
        assertEquals("ana@mail.test", graph.authRepository.currentUser.first()?.email)
    }

    @Test
    fun `an email held by another sign-in method answers 409 as linking required`() = runBlocking {
        val first = assertIs<WebAuthCallbackResult.Code>(flow.parseCallback(signInOnPage(WebAuthPage.LOGIN, "bo@mail.test", "apple")))
        graph.authRepository.exchangeCodeForTokens(first.authCode, first.codeVerifier).getOrThrow()
        val second = assertIs<WebAuthCallbackResult.Code>(flow.parseCallback(signInOnPage(WebAuthPage.LOGIN, "bo@mail.test", "google")))
        // The second provider's code for the same email is refused with LinkingRequired, which
        // names the email and the provider that signed in first.
        val linking = assertIs<AuthException.LinkingRequired>(
            graph.authRepository.exchangeCodeForTokens(second.authCode, second.codeVerifier).exceptionOrNull(),
        )
        assertEquals("bo@mail.test" to "apple", linking.email to linking.provider)
    }

    @Test
    fun `a callback whose state was not issued here is refused and answers only once`() {
        val params = signInOnPage(WebAuthPage.LOGIN, "cy@mail.test", "google")
        // Adding a pair to the map replaces the existing state value, so only the state differs
        // from the genuine callback.
        assertEquals("invalid_state", assertIs<WebAuthCallbackResult.Failure>(flow.parseCallback(params + ("state" to "forged"))).error)
        // The pending verifier went with the refused callback, so the genuine one is refused too.
        assertEquals("invalid_state", assertIs<WebAuthCallbackResult.Failure>(flow.parseCallback(params)).error)
    }
}
