package com.brivofen.data.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * [DiagnosticLogStorage] over a real directory. Writes go to a temporary file that then replaces
 * the destination; if the rename fails, the old destination is deleted and the rename retried
 * before failing.
 */
class FileDiagnosticLogStorage(private val directory: File) : DiagnosticLogStorage {

    override val directoryPath: String get() = directory.absolutePath

    override fun read(name: String): String? = runCatching {
        val file = file(name).takeIf { it.isFile } ?: return@runCatching null
        file.readText(Charsets.UTF_8)
    }.getOrNull()

    override fun write(name: String, text: String): Boolean = runCatching {
        ensureDirectory()
        val file = file(name)
        // The temporary file sits in the same directory, so the rename never has to cross file
        // systems.
        val tmp = File(directory, "$name.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) {
                // A failed replace leaves no stray .tmp file behind, and the thrown IOException
                // turns into a false result.
                tmp.delete()
                throw IOException("could not replace ${file.name}")
            }
        }
        true
    }.getOrDefault(false)

    override fun append(name: String, text: String): Boolean = runCatching {
        ensureDirectory()
        FileOutputStream(file(name), true).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        true
    }.getOrDefault(false)

    override fun delete(name: String) {
        // A delete can fail while another handle still has the file open, so it is retried a few
        // times with a short pause. Failures are swallowed.
        val file = file(name)
        repeat(DELETE_ATTEMPTS) { attempt ->
            if (runCatching { file.delete() }.getOrDefault(false) || !file.exists()) return
            // No pause after the last attempt, so a failing delete waits at most 200 ms.
            if (attempt < DELETE_ATTEMPTS - 1) Thread.sleep(DELETE_RETRY_MILLIS)
        }
    }

    override fun pathOf(name: String): String = file(name).absolutePath

    // How many times a delete is tried, and how long to wait between attempts.
    private companion object {
        const val DELETE_ATTEMPTS: Int = 3
        const val DELETE_RETRY_MILLIS: Long = 100L
    }

    /**
     * A missing or unreadable directory gives an empty list.
     */
    override fun list(): List<String> = directory.list()?.toList().orEmpty()

    private fun file(name: String) = File(directory, name)

    private fun ensureDirectory() {
        // The mkdirs result is ignored; if the directory still can't be made, the write that
        // follows fails and returns false.
        if (!directory.isDirectory) directory.mkdirs()
    }
}
