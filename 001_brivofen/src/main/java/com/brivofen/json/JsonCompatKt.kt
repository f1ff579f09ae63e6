@file:JvmName("JsonCompatKt")

package com.brivofen.json

/**
 * Renders [value] to JSON text. [indent] == null means compact output; a non-null [indent] pretty-prints
 * with that many spaces per level. [JsonRaw] is emitted verbatim, numbers and booleans via their
 * `toString()`, strings are quoted and escaped, maps become objects, iterables become arrays, and
 * anything else falls back to a quoted string of its `toString()`.
 */
fun render(value: Any?, indent: Int?, level: Int): String = when (value) {
    // JSONObject and JSONArray are neither Map nor Iterable, so they need their own branches. Map
    // keys go through toString(), so a null key renders as "null".
    null -> "null"
    is JsonRaw -> value.text
    is Number, is Boolean -> value.toString()
    is String -> value.quote()
    is JSONObject -> value.toMapString(indent, level)
    is JSONArray -> value.toListString(indent, level)
    is Map<*, *> -> renderObject(value.entries.map { it.key.toString() to it.value }, indent, level)
    is Iterable<*> -> renderArray(value.toList(), indent, level)
    else -> value.toString().quote()
}

private fun JSONObject.toMapString(indent: Int?, level: Int): String =
    renderObject(entries(), indent, level)

private fun JSONArray.toListString(indent: Int?, level: Int): String =
    renderArray(items(), indent, level)

private fun renderObject(entries: List<Pair<String, Any?>>, indent: Int?, level: Int): String {
    // Empty containers stay {} or [] even when pretty-printing, with no inner newline or padding.
    if (entries.isEmpty()) return "{}"
    if (indent == null) {
        return entries.joinToString(prefix = "{", postfix = "}") { (k, v) ->
            "${k.quote()}:${render(v, null, level + 1)}"
        }
    }
    // Example: indent 2 at level 1 puts 4 spaces before each entry and 2 before the closing brace.
    val childPad = " ".repeat(indent * (level + 1))
    val pad = " ".repeat(indent * level)
    // Pretty output separates key and value with ": ", while compact output uses ":" with no
    // space.
    return "{\n" + entries.joinToString(",\n") { (k, v) ->
        "$childPad${k.quote()}: ${render(v, indent, level + 1)}"
    } + "\n$pad}"
}

private fun renderArray(items: List<Any?>, indent: Int?, level: Int): String {
    if (items.isEmpty()) return "[]"
    if (indent == null) {
        return items.joinToString(prefix = "[", postfix = "]") { render(it, null, level + 1) }
    }
    val childPad = " ".repeat(indent * (level + 1))
    val pad = " ".repeat(indent * level)
    return "[\n" + items.joinToString(",\n") { "$childPad${render(it, indent, level + 1)}" } +
        "\n$pad]"
}

/** Quotes [this] as a JSON string literal with the standard escapes. */
private fun String.quote(): String {
    val sb = StringBuilder(length + 2).append('"')
    for (c in this) {
        when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c.code < 0x20) {
                sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
            } else {
                sb.append(c)
            }
        }
    }
    return sb.append('"').toString()
}
