/*
 * Gives each test class one plain-HTTP backend and one started AppGraph whose API, web and
 * directory URLs all point at that backend, with an empty forwarder list. Both are closed after
 * the class's last test.
 */
package com.brivofen.auth

import com.brivofen.AppGraph
import com.brivofen.StartSettings
import com.brivofen.stubs.backend.AccountRoutes
import com.brivofen.stubs.backend.StubBackend
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files

/** One backend stand-in and one started program per test class (the program's singletons allow one). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AccountsTestBase {
    val backend = StubBackend(tlsPort = null)
    val accounts = backend.area<AccountRoutes>()
    /**
     * Each class gets a new temporary data folder, so nothing stored by an earlier class's graph
     * is seen here.
     */
    val graph = AppGraph(
        StartSettings(
            dataHome = Files.createTempDirectory("accounts").toString(),
            apiBaseUrl = backend.baseUrl,
            webBaseUrl = backend.baseUrl,
            directoryMirrors = backend.baseUrl,
            forwarders = "",
        ),
    ).start()

    @AfterAll
    fun stop() {
        // The graph closes first, while the backend it talks to is still up.
        graph.close()
        backend.close()
    }
}
