package com.brivofen.data.diagnostics

/** Whole-file text storage for diagnostic logs. */
interface DiagnosticLogStorage {
    /**
     * Replaces the whole contents of [name] with [text], unlike [append].
     */
    fun write(name: String, text: String): Boolean

    /** Appends [text] to [name]. */
    fun append(name: String, text: String): Boolean

    /** Returns null when the file cannot be read. */
    fun read(name: String): String?

    fun delete(name: String)

    /** Path of [name]. */
    fun pathOf(name: String): String

    fun list(): List<String>

    val directoryPath: String
}
