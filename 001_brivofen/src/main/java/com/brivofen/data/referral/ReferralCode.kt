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
