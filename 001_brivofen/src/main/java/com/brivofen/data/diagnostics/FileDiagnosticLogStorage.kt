/*
 * Keeps named UTF-8 text files in one directory and creates that directory on the first write or
 * append. The read, write, append and delete methods catch their own failures: read returns null,
 * write and append return false, and delete ignores the failure.
 */
package com.brivofen.data.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * File-backed storage rooted at [directory].
 */
internal class FileDiagnosticLogStorage(private val directory: File) : DiagnosticLogStorage {

    override val directoryPath: String
        get() = directory.absolutePath

    override fun read(name: String): String? = runCatching {
        file(name).takeIf { it.isFile }?.readText(Charsets.UTF_8)
    }.getOrNull()

    override fun write(name: String, text: String): Boolean = runCatching {
        ensureDirectory()
        val target = file(name)
        // The staging file sits beside the target under the name plus ".tmp", so list() can report
        // it while a write is in progress.
        val staging = File(directory, "$name.tmp")
        staging.writeText(text, Charsets.UTF_8)
        // Write to a staging file and rename it over the target. If the rename fails, remove the
        // target and retry once before giving up.
        if (!staging.renameTo(target)) {
            target.delete()
            if (!staging.renameTo(target)) {
                staging.delete()
                throw IOException("could not replace ${target.name}")
            }
        }
        true
    }.getOrDefault(false)

    override fun append(name: String, text: String): Boolean = runCatching {
        ensureDirectory()
        // Opens the file in append mode, which creates it when it is absent.
        FileOutputStream(file(name), true).use {
            it.write(text.toByteArray(Charsets.UTF_8))
        }
        true
    }.getOrDefault(false)

    override fun delete(name: String) {
        runCatching { file(name).delete() }
    }

    override fun pathOf(name: String): String = file(name).absolutePath

    /**
     * Returns bare names, not paths; a directory that is absent or unreadable gives an empty list.
     */
    override fun list(): List<String> = directory.list()?.toList() ?: emptyList()

    private fun file(name: String): File = File(directory, name)

    private fun ensureDirectory() {
        // The result of mkdirs is not checked; if it fails, the file operation that follows
        // throws, and the calling method returns false.
        if (!directory.isDirectory) directory.mkdirs()
    }
}
