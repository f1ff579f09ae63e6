package com.brivofen.data.auth.web

import com.brivofen.data.auth.OpaqueTokens
import com.brivofen.data.storage.SecureStore
import io.ktor.http.URLBuilder
import kotlin.io.encoding.Base64

/**
 * Manages the web-based authentication flow with PKCE.
 *
 * PKCE (Proof Key for Code Exchange) binds the auth code to a
 * code_verifier that only this app holds.
 */
class WebAuthFlow(private val secureStore: SecureStore) {

    companion object {
        /** Default redirect URI for web auth callback */
        const val DEFAULT_REDIRECT_URI = "brivofen://auth/callback"

        /** Deep-link scheme, host and path of the auth callback. */
        const val CALLBACK_SCHEME = "brivofen"
        const val CALLBACK_HOST = "auth"
        const val CALLBACK_PATH = "/callback"

        private const val RANDOM_BYTES = 32
        private const val KEY_PENDING_STATE = "pending_auth_state"
        private const val KEY_PENDING_VERIFIER = "pending_auth_verifier"
    }

    // In-memory cache for fast access; secureStore is the source of truth
    // so the pending values survive process death.
    private var cachedState: String? = null
    private var cachedCodeVerifier: String? = null

    /**
     * The cached fields are null after process death, so the stored value is used.
     */
    private fun pendingState(): String? = cachedState ?: secureStore.getString(KEY_PENDING_STATE)

    private fun pendingCodeVerifier(): String? = cachedCodeVerifier ?: secureStore.getString(KEY_PENDING_VERIFIER)

    private fun persistPending(state: String, codeVerifier: String) {
        cachedState = state
        cachedCodeVerifier = codeVerifier
        secureStore.putString(KEY_PENDING_STATE, state)
        secureStore.putString(KEY_PENDING_VERIFIER, codeVerifier)
    }

    /**
     * Both keys are dropped together, so a pending pair answers at most one callback.
     */
    fun clearPending() {
        cachedState = null
        cachedCodeVerifier = null
        secureStore.remove(KEY_PENDING_STATE, KEY_PENDING_VERIFIER)
    }

    /**
     * Build the auth URL that opens in an external browser.
     * Generates PKCE code_verifier + code_challenge pair.
     *
     * @param webBaseUrl  Base URL of the web frontend (e.g. "https://brivofen.example.com")
     * @param localeSegment  Locale path component (e.g. "pl-pl" or "en-us")
     * @param page  LOGIN or SIGNUP
     * @param redirectUri  Where the page redirects on success
     * @return Full URL to open in external browser
     */
    fun buildAuthUrl(
        webBaseUrl: String,
        localeSegment: String,
        page: WebAuthPage,
        redirectUri: String = DEFAULT_REDIRECT_URI
    ): String {
        // 32 bytes, base64url-encoded without padding, give 43 characters. That is the minimum
        // PKCE verifier length.
        val state = base64Url(secureRandomBytes(RANDOM_BYTES))
        val codeVerifier = base64Url(secureRandomBytes(RANDOM_BYTES))

        // Persist state + code_verifier to secure storage (survives process death)
        persistPending(state, codeVerifier)

        // S256 code_challenge = BASE64URL(SHA256(code_verifier))
        val codeChallenge = base64Url(sha256(codeVerifier.encodeToByteArray()))

        val path = when (page) {
            WebAuthPage.LOGIN -> "login"
            WebAuthPage.SIGNUP -> "signup"
        }

        val baseUrl = webBaseUrl.trimEnd('/')
        // URLBuilder percent-encodes query values such as redirect_uri.
        return URLBuilder("$baseUrl/$localeSegment/$path").apply {
            parameters.append("redirect_uri", redirectUri)
            parameters.append("state", state)
            parameters.append("code_challenge", codeChallenge)
            parameters.append("code_challenge_method", "S256")
        }.buildString()
    }

    /**
     * Parse and validate the callback from the web auth page.
     * Called when the OS routes `brivofen://auth/callback?...` back to the app.
     *
     * @return WebAuthCallbackResult on success, or a failure
     */
    fun parseCallback(params: Map<String, String>): WebAuthCallbackResult {
        // The finally block runs even when validation throws, so a stale state can never be
        // reused.
        try {
            val error = params["error"]
            val code = params["code"]
            // "token" wins over "access_token" when both are present.
            val token = params["token"] ?: params["access_token"]
            val state = params["state"]

            // Branch order sets precedence: error, then code with state, then token. A code
            // without a state only succeeds if a token is also present.
            return when {
                error != null -> WebAuthCallbackResult.Failure(
                    error = error,
                    description = params["error_description"]
                )
                code != null && state != null -> validateCode(code, state)
                token != null -> validateToken(token, state, params["user_id"])
                else -> WebAuthCallbackResult.Failure(
                    error = "invalid_response",
                    description = "Missing required parameters"
                )
            }
        } finally {
            // Clear pending state + verifier after any callback attempt
            // (success, failure, or invalid).
            clearPending()
        }
    }

    private fun validateCode(code: String, state: String): WebAuthCallbackResult {
        // These reads happen inside the try, before the finally clears the pending values.
        val expectedState = pendingState()
        val verifier = pendingCodeVerifier()
        // With no pending state (no flow started), every callback state is rejected.
        return if (expectedState != null && state == expectedState) {
            if (verifier == null) {
                WebAuthCallbackResult.Failure(
                    error = "missing_verifier",
                    description = "PKCE code_verifier is missing"
                )
            } else {
                WebAuthCallbackResult.Code(code, state, verifier)
            }
        } else {
            WebAuthCallbackResult.Failure(
                error = "invalid_state",
                description = "State parameter mismatch"
            )
        }
    }

    private fun validateToken(
        token: String,
        state: String?,
        userId: String?
    ): WebAuthCallbackResult {
        // Token callbacks without a matching state are rejected.
        return if (pendingState() != null && state != null && state == pendingState()) {
            // The format is checked only after the state matches, so a mismatch always reports
            // invalid_state.
            if (!OpaqueTokens.isValid(token)) {
                WebAuthCallbackResult.Failure(
                    error = "invalid_tokens",
                    description = "Token does not match opaque format"
                )
            } else {
                WebAuthCallbackResult.Token(token, userId)
            }
        } else {
            WebAuthCallbackResult.Failure(
                error = "invalid_state",
                description = "State parameter mismatch"
            )
        }
    }

    /**
     * URL-safe alphabet with no '=' padding. A SHA-256 challenge encodes to 43 characters.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(bytes)
}
