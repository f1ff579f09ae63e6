package com.brivofen.foundation

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.network.JvmNetworkMonitor
import com.brivofen.testGraph
import com.brivofen.util.DesktopLogFile
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The start: data folder, process log, diagnostic journal and network monitor. */
class StartTest {

    @Test
    fun `start writes the log and journal, and close stops the monitor`() = runBlocking {
        val graph = testGraph().start()
        assertTrue(graph.dataDir.isDirectory)

        // A printed line lands in the log file, redacted, with what was printed while the graph was made.
        println("token check Authorization: Bearer abcdefghijklmnopqrstuvwxyz0123456789")
        DesktopLogFile.flushForExit(2_000)
        val log = DesktopLogFile.currentLogFile.readText()
        assertTrue("token check" in log, log)
        assertTrue("W/DesktopSecureStore: Keychain unusable" in log, log)
        assertFalse("abcdefghijklmnopqrstuvwxyz0123456789" in log)

        // An event is journalled, exported and cleared.
        DiagnosticLog.setEnabled(true)
        DiagnosticLog.info(DiagnosticCategory.SUPPORT, "hello journal")
        withTimeout(5_000) { DiagnosticLog.journal.first { j -> j.entries.any { it.message == "hello journal" } } }
        val exported = assertNotNull(DiagnosticLog.writeExport(DiagnosticLog.EXPORT_PREFIX + "t.txt", "export body"))
        assertEquals("export body", File(exported).readText())
        DiagnosticLog.clear()
        assertEquals(0, DiagnosticLog.journal.value.entries.size)

        // An exception that escapes a thread is journalled as a crash.
        Thread({ throw IllegalStateException("escaped") }, "crasher").apply { start(); join() }
        val crash = DiagnosticLog.journal.value.entries.single { it.category == DiagnosticCategory.CRASH }
        assertTrue("crasher" in crash.message, crash.message)

        // The monitor the start set going reports availability and stops with the program.
        val monitor = graph.networkMonitor as JvmNetworkMonitor
        assertTrue(monitor.isMonitoring)
        assertEquals(monitor.isCurrentlyAvailable(), monitor.isNetworkAvailable.value)
        graph.close()
        assertFalse(monitor.isMonitoring)
    }
}
