/*
 * Replaces secrets and personal details in one log line with placeholders such as <jwt>, <uuid> or
 * ~, using a fixed sequence of private regex passes inside redact. Order matters: specific
 * structured patterns run before the generic digit and token catch-alls, and the key-value pass
 * runs last, after an optional caller transform.
 */
package com.brivofen.data.diagnostics

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Best-effort scrubbing of credentials and personal data from log lines.
 */
object LogRedactor {
    private val shareUri = Regex(
        """\b(vless|vmess|trojan|hysteria2|hy2|ss|socks|http)://\S+""",
        RegexOption.IGNORE_CASE,
    )
    private val urlQueryOrFragment = Regex("""\b([a-zA-Z][a-zA-Z0-9+.-]*://[^\s?#"'<>]*)([?#])[^\s"'<>]*""")
    private val jwt = Regex("""eyJ[\w-]+\.[\w-]+\.[\w-]+""")
    private val bearer = Regex("""bearer\s+\S+""", RegexOption.IGNORE_CASE)
    private val basicAuth = Regex("""\bbasic\s+[A-Za-z0-9+/=]{8,}""", RegexOption.IGNORE_CASE)
    private val cookie = Regex("""((?:set-)?cookie\s*[:=]\s*)[^\r\n]+""", RegexOption.IGNORE_CASE)
    private val pemBlock = Regex("""-----BEGIN [A-Z ]+-----[\s\S]*?-----END [A-Z ]+-----""")
    private val prefixedToken = Regex("""(?<![A-Za-z0-9])(?:bcg_(?:live|test|admin)|vsub)_[A-Za-z0-9_-]+""")
    private val unixHomeFolder = Regex("""(?<![A-Za-z0-9._-])/(?:Users|home)/[^/\s"'<>:{]+""")
    /**
     * The user folder may be several space-separated words, later ones not starting with '(', so
     * C:\Users\a b\x becomes ~\x.
     */
    private val windowsHomeFolder = Regex("""(?<![A-Za-z0-9])[A-Za-z]:[\\/]+Users[\\/]+[^\\/"'<>:|*?\[\];=,+\s]+(?: [^\\/"'<>:|*?\[\];=,+\s(]+)*""", RegexOption.IGNORE_CASE)
    private val uuid = Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")
    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val xrayClientIdentity = Regex("""\bu\d+-d[0-9A-Za-z-]+@xray\b""")
    private val accountNumber = Regex("""\b\d{4}[ -]?\d{4}[ -]?\d{4}[ -]?\d{4}\b""")
    private val longDigits = Regex("""\b\d{13,19}\b""")
    // Standalone runs of 40 or more token characters, such as encoded secrets.
    private val longToken = Regex("""(?<![A-Za-z0-9+/_-])[A-Za-z0-9+/_-]{40,}={0,2}""")
    /**
     * The lookahead rejects a code followed by more token characters, so code=1234567 is not
     * matched here while code: 123456 becomes code: <redacted>.
     */
    private val issuedCode = Regex(
        """("?\b(?:code|Code|CODE)"?\s*[:=]\s*"?)(\d{6}|[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4})(?![A-Za-z0-9_-])""",
    )
    private val secretValue = Regex(
        """("?(?:password|passwd|pass|auth|token|access_token|refresh_token|secret|session|cookie|uuid|id|publicKey|public_key|privateKey|private_key|shortId|short_id|pinSha256|pin_sha256|ticket|apiKey|api_key|signature|sig|pbk|sid|otp|code_verifier|userCode|user_code|deviceCode|device_code|cvv|pan)"?\s*[:=]\s*)("[^"\r\n]*"?|[^\s",}]+)""",
        RegexOption.IGNORE_CASE,
    )

    fun redact(line: String, beforeSecrets: (String) -> String = { it }): String {
        if (line.isEmpty()) return line
        var out = line
        // PEM blocks go first so a whole key becomes one marker before the token patterns can
        // split its body.
        out = pemBlock.replace(out) { "<private-key>" }
        out = unixHomeFolder.replace(out) { "~" }
        out = windowsHomeFolder.replace(out) { "~" }
        out = shareUri.replace(out) { "${it.groupValues[1]}://<redacted>" }
        out = urlQueryOrFragment.replace(out) { "${it.groupValues[1]}${it.groupValues[2]}<redacted>" }
        out = jwt.replace(out) { "<jwt>" }
        out = bearer.replace(out) { "Bearer <redacted>" }
        out = basicAuth.replace(out) { "Basic <redacted>" }
        out = cookie.replace(out) { "${it.groupValues[1]}<redacted>" }
        out = prefixedToken.replace(out) { "<token>" }
        out = xrayClientIdentity.replace(out) { "<xray-user>" }
        out = uuid.replace(out) { "<uuid>" }
        out = email.replace(out) { "<email>" }
        // Grouped 16-digit numbers run before the plain 13 to 19 digit rule, so 1234 5678 9012
        // 3456 is tagged <account-number>.
        out = accountNumber.replace(out) { "<account-number>" }
        out = longDigits.replace(out) { "<number>" }
        out = longToken.replace(out) { "<token>" }
        out = issuedCode.replace(out) { "${it.groupValues[1]}<redacted>" }
        // The caller's transform sees already-scrubbed text, and its output still goes through the
        // key-value pass.
        out = beforeSecrets(out)
        out = secretValue.replace(out) { match ->
            val value = match.groupValues[2]
            // Quoted values keep their quotes, so password="abc" becomes password="<redacted>";
            // unquoted values stop at a comma, brace, quote or whitespace, so token: xyz, becomes
            // token: <redacted>,.
            match.groupValues[1] + if (value.startsWith('"')) "\"<redacted>\"" else "<redacted>"
        }
        return out
    }
}
