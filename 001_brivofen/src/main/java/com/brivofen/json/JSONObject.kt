package com.brivofen.json

/**
 * Minimal JSON object supporting `put`, `toString()` and `toString(indent)`.
 *
 * Values are stored as plain Kotlin types (strings, numbers, booleans, nested [JSONObject] /
 * [JSONArray], maps, iterables or null) in insertion order. Serialization goes through [render],
 * which dispatches on the runtime type of each value.
 */
class JSONObject {

    /**
     * LinkedHashMap keeps first-insertion order, so output follows put order.
     */
    private val values: LinkedHashMap<String, Any?> = LinkedHashMap()

    /**
     * Stores [value] under [key]. Returns `this` so calls may be chained.
     */
    fun put(key: String, value: Any?): JSONObject {
        // Putting an existing key replaces its value but keeps the key's original position; null
        // values are stored and rendered as null.
        values[key] = value
        return this
    }

    /** Renders this object compactly as a single-line JSON string. */
    override fun toString(): String = render(values, null, 0)

    /**
     * Renders this object pretty-printed with [indentSpaces] spaces per nesting level.
     */
    fun toString(indentSpaces: Int): String = render(values, indentSpaces, 0)

    /** Internal read access for the renderer. */
    internal fun entries(): List<Pair<String, Any?>> = values.map { it.key to it.value }

}
