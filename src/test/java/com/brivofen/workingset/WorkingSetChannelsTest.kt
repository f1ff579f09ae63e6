/*
 * Runs two AppGraph instances in turn on one data directory against one stub backend. The first
 * signs in and gets its working set over DIRECT_API. The second starts with its tokens cleared,
 * and a forced refresh then goes over TOKEN_API. With the stub's per-minute limit set to zero, the
 * next forced fetch is refused and reports Skipped, and the one after it never reaches the stub.
 */
package com.brivofen.workingset

import com.brivofen.data.workingset.WorkingSetChannel
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.stubs.backend.WorkingSetRoutes
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** With the session gone the subscription token fetches the working set; a 429 holds off the next fetches. */
class WorkingSetChannelsTest {
    @Test
    fun `the token channel answers without a session and a 429 sheds the fetches after it`() = runBlocking {
        val dataHome = Files.createTempDirectory("workingset").toString()
        StubBackend(tlsPort = null).use { backend ->
            val routes = backend.area<WorkingSetRoutes>()
            workingSetGraph(backend, dataHome).use { graph ->
                graph.start().signIn()
                assertEquals(WorkingSetChannel.DIRECT_API, graph.awaitWorkingSet().provenance)
            }
            workingSetGraph(backend, dataHome).use { graph ->
                // The session is gone before the start; the stored working set and its token stay.
                graph.tokenManager.clearTokens()
                graph.start()
                graph.awaitWorkingSet()
                val repository = graph.workingSetRepository
                assertEquals(WorkingSetRefresh.Updated(WorkingSetChannel.TOKEN_API), repository.refresh(force = true))
                // Right after that refresh, the published state still reports DIRECT_API as its
                // provenance.
                assertEquals(WorkingSetChannel.DIRECT_API, repository.state.value.provenance)
                // Two fetches have reached the stub in all, counting both graphs.
                assertEquals(2, routes.fetches.get())

                // A limit of zero makes the stub answer 429; that fetch still reaches it, so the
                // count rises to three while the refresh reports Skipped.
                routes.limitPerMinute = 0
                assertEquals(WorkingSetRefresh.Skipped, repository.refresh(force = true))
                assertEquals(3, routes.fetches.get())
                // The next forced refresh is held off before any request, so the count stays at
                // three.
                assertEquals(WorkingSetRefresh.Skipped, repository.refresh(force = true))
                assertEquals(3, routes.fetches.get())
            }
        }
    }
}
