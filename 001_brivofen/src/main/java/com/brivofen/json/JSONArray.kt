package com.brivofen.json

/**
 * Minimal JSON array. Elements are stored as plain Kotlin values; [render] decides how each one
 * is serialized.
 */
class JSONArray() {

    private val values: MutableList<Any?> = mutableListOf()

    /** Seeds the array from an existing collection. */
    constructor(items: Collection<*>) : this() {
        // Copies the collection's elements at construction, so later changes to items do not reach
        // this array.
        values.addAll(items)
    }

    /** Appends [value], returning `this` for chaining. */
    fun put(value: Any?): JSONArray {
        values.add(value)
        // Null elements are kept and render as the JSON literal null.
        return this
    }

    /** Renders this array compactly. */
    override fun toString(): String = render(values, null, 0)

    /** Internal read access for the renderer. */
    internal fun items(): List<Any?> = values.toList()
}
