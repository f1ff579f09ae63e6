package com.brivofen.data.referral

import java.util.Locale
import kotlin.text.CharCategory

/**
 * Pure extraction, normalization, and validation for referral codes.
 *
 * A code is 8 characters from a Crockford-style base32 alphabet (no I/L/O/U),
 * rendered in groups of four (`ABCD-EFGH`) when shown to people. The app stores
 * and sends it in the unambiguous canonical form: uppercase, separators
 * stripped, and the visually-confusable glyphs folded to their intended value.
 *
 * Everything here is a pure function so it is trivially unit-testable, and every
 * input is treated as untrusted and bounded before it is read.
 */
object ReferralCode {
    /** Length of a canonical referral code. */
    const val LENGTH: Int = 8

    /** The only characters allowed in a canonical code (Crockford base32, no I/L/O/U). */
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Hard cap on any string we will parse, so a hostile capture is bounded. */
    private const val MAX_INPUT_BYTES = 4096

    /**
     * Validates and canonicalizes a candidate code.
     * Returns the canonical code, or null when the text is not a referral code.
     * Never throws on arbitrary input.
     */
    fun normalize(input: String?): String? {
        // A bare code candidate is far shorter than a link, so it gets a tighter bound.
        if (input == null || input.length > 64) return null
        // The length check above counts UTF-16 units, and a multibyte character can still push the
        // text past 64 UTF-8 bytes, so bytes are bounded too.
        if (input.encodeToByteArray().size > 64) return null
        // Folding runs before the length check because separators are stripped, so "abcd-efgh" (9
        // chars) becomes the 8-char "ABCDEFGH".
        val canonical = fold(input)
        if (canonical.length != LENGTH) return null
        // U is not folded and is outside the alphabet, so any code containing it is rejected here.
        if (!canonical.all { it in ALPHABET }) return null
        return canonical
    }

    /**
     * Canonical code → readable display form, e.g. `ABCDEFGH` → `ABCD-EFGH`.
     * Input of any other length is returned unchanged.
     */
    fun display(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, 4)}-${code.substring(4)}" else code

    /**
     * Finds the referral code in a link, a `ref` query, a bare code, or free
     * text and returns it canonical, or null.
     */
    fun extract(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || trimmed.length > MAX_INPUT_BYTES) return null
        // Forms are tried from most to least specific. The first match wins, and free-text
        // scanning runs only when nothing else matched.
        val fromLink = codeFromLink(trimmed)
        if (fromLink != null) return fromLink
        val fromRefer = codeFromRefQuery(trimmed)
        if (fromRefer != null) return fromRefer
        val bareCode = normalize(trimmed)
        if (bareCode != null) return bareCode
        return codeFromWords(trimmed)
    }

    /** Extract and normalize the referral code from a Play install referrer. */
    fun fromInstallReferrer(referrer: String?): String? {
        val raw = referrer?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_INPUT_BYTES }
            ?: return null
        // A ref missing from the raw referrer is looked up again after percent-decoding.
        val value = queryValue(raw, "ref") ?: percentDecode(raw)?.let { queryValue(it, "ref") }
        return normalize(value)
    }

    /** Extract and normalize the code from an invite link. */
    fun fromInviteLink(scheme: String?, host: String?, path: String?): String? {
        // isInviteLink already rejects a null path, but repeating the check lets path be used as
        // non-null below.
        if (!isInviteLink(scheme, host, path) || path == null) return null
        val segment = inviteSegment(path) ?: return null
        return percentDecode(segment)?.let(::normalize)
    }

    /** True for an `https` link on an accepted host whose path starts with an invite prefix. */
    fun isInviteLink(scheme: String?, host: String?, path: String?): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host?.lowercase(Locale.ROOT) in VAULT_HOSTS &&
            path != null &&
            INVITE_PATH_PREFIXES.any { path.startsWith(it) }

    /** Uppercases, strips separators, and folds confusable glyphs. */
    fun fold(input: CharSequence): String {
        val out = StringBuilder(input.length)
        for (ch in input) {
            // Uppercasing first lets lowercase i, l and o fold as well.
            val up = ch.uppercaseChar()
            // Drop the conventional separators copied codes carry.
            if (up.isWhitespace() || up.category == CharCategory.DASH_PUNCTUATION) continue
            // Fold glyphs that are confusable in this alphabet to what was meant.
            out.append(
                when (up) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> up
                },
            )
        }
        return out.toString()
    }
}

/** How many characters the display groups run in. */
private const val GROUP_LENGTH = 4

/** The separator between display groups. */
private const val DISPLAY_SEPARATOR = '-'

/** Fewest letters a bare word needs to count as a code. */
private const val MIN_CODE_LETTERS = 2

/** Upper bound on the characters scanned for a code. */
private const val MAX_EXTRACT_CHARS = 4096

/** The hosts whose invite links carry a referral code in the path. */
internal val VAULT_HOSTS = setOf("invite-host.example", "www.invite-host.example")

/** Suffix of mirror origins that serve the same invite paths. */
private const val MIRROR_HOST_SUFFIX = ".run.app"

/** Matches an invite path, optionally language-prefixed, capturing the code segment. */
private val INVITE_PATH = Regex("""/(?:(?:ru|en)/)?(?:r|invite)/([^/?#]+)/?""")

/** The path prefixes of the invite routes that [INVITE_PATH] matches. */
internal val INVITE_PATH_PREFIXES = listOf("/r/", "/ru/r/", "/en/r/", "/invite/", "/ru/invite/", "/en/invite/")

private const val PLAY_HOST = "play.google.com"
private const val PLAY_DETAILS_PATH = "/store/apps/details"
private const val PLAY_REFERRER_KEY = "referrer"

/** Query parameter that carries a referral code. */
private const val REF_KEY = "ref"

private const val REF_ASSIGNMENT = "ref="

private const val HTTPS_SCHEME = "https"
private val WEB_SCHEMES = setOf("http", HTTPS_SCHEME)

private const val SCHEME_SEPARATOR = "://"

private const val DEFAULT_HTTPS_PORT = "443"

/**
 * Non-ASCII characters, letters included, become word separators.
 */
private val PRINTABLE_ASCII = '!'..'~'
private const val WORD_EDGE_PUNCTUATION = "\"'`()[]{}<>.,;:!?"

/** '%', which introduces an escape. */
private const val PERCENT_BYTE: Byte = 0x25
private const val HEX_DIGITS = "0123456789ABCDEF"
private const val HEX_RADIX = 16
private const val ESCAPE_LENGTH = 3

/** Extracts a referral code from an invite link, or from the install referrer
 *  of a Play Store link. */
internal fun codeFromLink(text: String): String? {
    val link = parseWebLink(text) ?: return null
    return when {
        // Any host ending in the mirror suffix is accepted.
        link.host in VAULT_HOSTS || link.host.endsWith(MIRROR_HOST_SUFFIX) ->
            inviteSegment(link.path)?.let(::percentDecode)?.let(ReferralCode::normalize)
        // The path must match exactly, so a trailing slash fails.
        link.host == PLAY_HOST && link.path == PLAY_DETAILS_PATH ->
            link.query?.let { queryValue(it, PLAY_REFERRER_KEY) }?.let(ReferralCode::fromInstallReferrer)
        else -> null
    }
}

/** Reads a `ref` query parameter from a link or a bare query string. */
internal fun codeFromRefQuery(text: String): String? {
    // Only a literal "ref=" passes this check, so a key written as "r%65f=" is skipped even though
    // queryValue decodes keys.
    if (!text.contains(REF_ASSIGNMENT)) return null
    // Text without '?' is taken whole as a bare query string.
    val query = text.substringAfter('?', text).substringBefore('#')
    return ReferralCode.normalize(queryValue(query, REF_KEY))
}

internal fun codeFromWords(text: String): String? {
    val words = wordsOf(text)
    // Links and ref queries anywhere in the text win over bare words.
    words.firstNotNullOfOrNull { codeFromLink(it) ?: codeFromRefQuery(it) }?.let { return it }
    // A bare word counts as a code only if it has enough letters.
    return words.firstNotNullOfOrNull { word -> ReferralCode.normalize(word)?.takeIf { canonical -> canonical.count { it.isLetter() } >= MIN_CODE_LETTERS } }
}

/** Splits text into words at spaces and non-printable characters, trimming
 *  punctuation from the edges of each word. */
private fun wordsOf(text: String): List<String> =
    buildString(text.length) { text.forEach { append(if (it in PRINTABLE_ASCII) it else ' ') } }
        .split(' ')
        .map { it.trim { character -> character in WORD_EDGE_PUNCTUATION } }
        .filter(String::isNotEmpty)

/** Parses an http(s) or schemeless link. Links with user info, a non-default
 *  port or any whitespace are rejected. */
private fun parseWebLink(text: String): WebLink? {
    val schemeEnd = text.indexOf(SCHEME_SEPARATOR)
    val scheme = if (schemeEnd >= 0) text.substring(0, schemeEnd).lowercase() else null
    val remainder = if (schemeEnd >= 0) text.substring(schemeEnd + SCHEME_SEPARATOR.length) else text

    val authorityEnd = remainder.indexOfFirst { it == '/' || it == '?' || it == '#' }
    val pathStart = if (authorityEnd >= 0) authorityEnd else remainder.length
    val authority = remainder.substring(0, pathStart)
    val host = authority.substringBefore(':').lowercase()
    val port = authority.substringAfter(':', "")

    val pathAndQuery = remainder.substring(pathStart).substringBefore('#')
    val path = pathAndQuery.substringBefore('?')
    // A null query means no '?', while an empty string means '?' followed by nothing.
    val query = if (pathAndQuery.contains('?')) pathAndQuery.substringAfter('?', "") else null

    val schemeOk = scheme == null || scheme in WEB_SCHEMES
    // Port 443 is accepted for http as well as https.
    val portOk = port.isEmpty() || port == DEFAULT_HTTPS_PORT
    // The whitespace check covers the whole text, path included, and '@' in the authority rejects
    // user info.
    val ok = schemeOk && host.isNotEmpty() && '@' !in authority && portOk && !text.any(Char::isWhitespace)
    return if (ok) WebLink(host, path, query) else null
}

internal fun inviteSegment(path: String): String? =
    INVITE_PATH.matchEntire(path)?.groupValues?.get(1)

/** Returns the decoded value of the first query parameter named [key], or null
 *  if it is absent or has no value. */
internal fun queryValue(query: String, key: String): String? =
    query.split('&')
        .firstOrNull { percentDecode(it.substringBefore('=')) == key }
        ?.let { if ('=' in it) percentDecode(it.substringAfter('=')) else null }

/**
 * Decodes `%XX` escapes and reads the result as UTF-8. Returns null on a
 * malformed escape or an invalid UTF-8 sequence.
 */
internal fun percentDecode(value: String): String? {
    val source = value.encodeToByteArray()
    // Percent decoding never lengthens the bytes, so an output the size of the input always
    // suffices.
    val output = ByteArray(source.size)
    var i = 0
    var out = 0
    while (i < source.size) {
        if (source[i] == PERCENT_BYTE) {
            // A '%' within two bytes of the end finds no digit here and is rejected as malformed.
            val high = source.getOrNull(i + 1)?.hexValue() ?: -1
            val low = source.getOrNull(i + 2)?.hexValue() ?: -1
            if (high >= 0 && low >= 0) {
                // For example, "%41" gives 4 * 16 + 1 = 65.
                output[out++] = (high * HEX_RADIX + low).toByte()
                i += ESCAPE_LENGTH
                continue
            }
            return null
        }
        output[out++] = source[i++]
    }
    // Escapes that form invalid UTF-8, such as a lone "%FF", make the whole value null.
    return runCatching { output.decodeToString(0, out, throwOnInvalidSequence = true) }.getOrNull()
}

/**
 * Bytes above 0x7F are negative here and never hex digits; lowercase digits are accepted through
 * uppercaseChar.
 */
private fun Byte.hexValue(): Int =
    if (this < 0) -1 else HEX_DIGITS.indexOf(toInt().toChar().uppercaseChar())
