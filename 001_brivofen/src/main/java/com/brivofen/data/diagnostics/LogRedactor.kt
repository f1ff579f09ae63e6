/*
 * Scrubs diagnostic text through an ordered chain of regex replacements, each applied to the
 * output of the one before. Key blocks, home paths and URIs go first, then credential formats,
 * then identifiers, long numbers and tokens. A caller hook runs next, and key=value secrets are
 * masked last.
 */
package com.brivofen.data.diagnostics

/**
 * Strips secrets and personal data from diagnostic text. Covers private keys, home folders, share URIs,
 * URL query/fragment tokens, key=value secrets, bearer/basic headers, cookies, JWTs, UUIDs, emails,
 * long numbers and tokens, and issued codes.
 */
internal object LogRedactor {
    private val shareUri =
        Regex(
            """\b(vless|vmess|trojan|hysteria2|hy2|ss|socks|http)://\S+""",
            RegexOption.IGNORE_CASE,
        )
    private val urlQueryOrFragment =
        Regex("""\b([a-zA-Z][a-zA-Z0-9+.-]*://[^\s?#"'<>]*)([?#])[^\s"'<>]*""")
    private val jwt = Regex("""eyJ[\w-]+\.[\w-]+\.[\w-]+""")
    private val bearer = Regex("""bearer\s+\S+""", RegexOption.IGNORE_CASE)
    private val basicAuth = Regex("""\bbasic\s+[A-Za-z0-9+/=]{8,}""", RegexOption.IGNORE_CASE)
    private val cookie = Regex("""((?:set-)?cookie\s*[:=]\s*)[^\r\n]+""", RegexOption.IGNORE_CASE)
    private val pemBlock =
        Regex("""-----BEGIN [A-Z ]+-----[\s\S]*?-----END [A-Z ]+-----""")
    private val prefixedToken = Regex("""(?<![A-Za-z0-9])(?:bcg_(?:live|test|admin)|vsub)_[A-Za-z0-9_-]+""")
    private val unixHomeFolder = Regex("""(?<![A-Za-z0-9._-])/(?:Users|home)/[^/\s"'<>:{]+""")
    private val windowsHomeFolder =
        Regex(
            """(?<![A-Za-z0-9])[A-Za-z]:[\\/]+Users[\\/]+[^\\/"'<>:|*?\[\];=,+\s]+(?: [^\\/"'<>:|*?\[\];=,+\s(]+)*""",
            RegexOption.IGNORE_CASE,
        )
    private val uuid =
        Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")
    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val accountNumber =
        Regex("""\b\d{4}[ -]?\d{4}[ -]?\d{4}[ -]?\d{4}\b""")
    private val longDigits = Regex("""\b\d{13,19}\b""")

    /**
     * Matches 40 or more base64 or URL-safe characters plus up to two '=' pads. The lookbehind
     * stops a match from starting inside a longer run.
     */
    private val longToken = Regex("""(?<![A-Za-z0-9+/_-])[A-Za-z0-9+/_-]{40,}={0,2}""")

    /**
     * Matches six digits, or two four-character groups drawn from an alphabet without I, L, O and
     * U. Only the value is replaced, so `"code": "123456"` becomes `"code": "<redacted>"`.
     */
    private val issuedCode =
        Regex(
            """("?\b(?:code|Code|CODE)"?\s*[:=]\s*"?)(\d{6}|[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4})(?![A-Za-z0-9_-])""",
        )
    /**
     * Keys have no leading word boundary, so a longer key that ends in a listed name also matches:
     * `userid=5` becomes `userid=<redacted>`.
     */
    private val secretValue =
        Regex(
            """("?(?:password|passwd|pass|auth|token|access_token|refresh_token|secret|session|""" +
                """cookie|uuid|id|publicKey|public_key|privateKey|private_key|shortId|short_id|""" +
                """pinSha256|pin_sha256|ticket|apiKey|api_key|signature|sig|pbk|sid|otp|""" +
                """code_verifier|userCode|user_code|deviceCode|device_code|cvv|pan)"?\s*[:=]\s*)"""
                + """("[^"\r\n]*"?|[^\s",}]+)""",
            RegexOption.IGNORE_CASE,
        )

    fun redact(line: String, beforeSecrets: (String) -> String = { it }): String {
        if (line.isEmpty()) return line
        var s = line
        s = pemBlock.replace(s) { "<private-key>" }
        s = unixHomeFolder.replace(s) { "~" }
        s = windowsHomeFolder.replace(s) { "~" }
        s = shareUri.replace(s) { m -> "${m.groupValues[1]}://<redacted>" }
        s = urlQueryOrFragment.replace(s) { m -> "${m.groupValues[1]}${m.groupValues[2]}<redacted>" }
        s = jwt.replace(s) { "<jwt>" }
        s = bearer.replace(s) { "Bearer <redacted>" }
        s = basicAuth.replace(s) { "Basic <redacted>" }
        s = cookie.replace(s) { m -> "${m.groupValues[1]}<redacted>" }
        s = prefixedToken.replace(s) { "<token>" }
        s = uuid.replace(s) { "<uuid>" }
        s = email.replace(s) { "<email>" }
        // Runs before longDigits, so a 16-digit number written with spaces or dashes is replaced
        // whole.
        s = accountNumber.replace(s) { "<account-number>" }
        s = longDigits.replace(s) { "<number>" }
        s = longToken.replace(s) { "<token>" }
        s = issuedCode.replace(s) { m -> "${m.groupValues[1]}<redacted>" }
        // The hook runs after every pattern rule but before key=value masking, so pairs in its
        // output are still masked.
        s = beforeSecrets(s)
        // Keeps the value's opening quote: `"token":"abc"` becomes `"token":"<redacted>"`, and
        // `token=abc,x` becomes `token=<redacted>,x`.
        s = secretValue.replace(s) { m ->
            val value = m.groupValues[2]
            "${m.groupValues[1]}${if (value.startsWith('"')) "\"<redacted>\"" else "<redacted>"}"
        }
        return s
    }
}
