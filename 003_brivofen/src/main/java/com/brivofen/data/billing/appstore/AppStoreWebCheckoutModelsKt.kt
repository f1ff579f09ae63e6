/*
 * Parses the web-checkout block of a JSON answer into an AppStoreWebCheckoutOffer after checking
 * the offered flag and the member types. It sanitises the path so that only a short relative path
 * survives; any other path falls back to the default.
 */
package com.brivofen.data.billing.appstore

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Member names of the web-checkout block. */
private const val FIELD_OFFERED = "offered"

private const val FIELD_REASON = "reason"

private const val FIELD_PATH = "path"

private const val PATH_MAX_LENGTH = 200

/**
 * Covers printable ASCII from '!' to '~', so space and control characters fall outside it.
 */
private val VISIBLE_ASCII = '!'..'~'

/**
 * Reads the web-checkout offer from a JSON element. Returns null unless the
 * element is an object whose `offered` is a literal `true` and whose `reason`
 * and `path` are strings; an absent or null `reason`/`path` reads as empty.
 */
fun webCheckoutOfferOf(element: JsonElement?): AppStoreWebCheckoutOffer? {
    val block = element as? JsonObject ?: return null
    // A reason or path that is a number, boolean, array or object rejects the whole block, while a
    // missing one only becomes empty.
    val reason = block.textOf(FIELD_REASON) ?: return null
    val path = block.textOf(FIELD_PATH) ?: return null
    // The isString check keeps a quoted "true" from counting, because booleanOrNull also parses
    // string content; a missing member is null and fails the is-check.
    val offered = block[FIELD_OFFERED].let {
        it is JsonPrimitive && !it.isString && it.booleanOrNull == true
    }
    if (!offered) return null
    return AppStoreWebCheckoutOffer(
        reason = AppStoreWebCheckoutReason.fromWire(reason),
        path = webCheckoutPathOf(path),
    )
}

/**
 * Accepts only a relative path of at most [PATH_MAX_LENGTH] visible ASCII
 * characters, starting with a single `/`, without `://` and without a
 * backslash. Anything else becomes [AppStoreWebCheckoutOffer.DEFAULT_PATH].
 */
fun webCheckoutPathOf(raw: String): String {
    // For example, "/plans?x=1" passes, while "plans", "//host" and "/a\b" all fall back to the
    // default path.
    val valid = raw.length <= PATH_MAX_LENGTH &&
        raw.startsWith("/") &&
        !raw.startsWith("//") &&
        !raw.contains("://") &&
        !raw.contains('\\') &&
        raw.all { it in VISIBLE_ASCII }
    return if (valid) raw else AppStoreWebCheckoutOffer.DEFAULT_PATH
}

private fun JsonObject.textOf(name: String): String? {
    val member = get(name) ?: return ""
    if (member is JsonNull) return ""
    val primitive = member as? JsonPrimitive ?: return null
    return if (primitive.isString) primitive.content else null
}
