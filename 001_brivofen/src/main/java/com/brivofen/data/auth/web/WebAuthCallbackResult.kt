/*
 * Parsing a web auth callback yields one of three outcomes: a code with its state and PKCE
 * verifier, an access token, or an error.
 */
package com.brivofen.data.auth.web

sealed class WebAuthCallbackResult {
    data class Code(val authCode: String, val state: String, val codeVerifier: String) : WebAuthCallbackResult()
    data class Token(val accessToken: String, val userId: String?) : WebAuthCallbackResult()
    data class Failure(val error: String, val description: String? = null) : WebAuthCallbackResult()
}
