/*
 * Wipes the stored working set on session changes: on logout only if the shared flag recorded an
 * earlier login, on login only if the stored set came from a subscription link.
 */
package com.brivofen.data.workingset

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SessionWatchCollector(
    private val sessionSeen: Ref.BooleanRef,
    private val repository: WorkingSetRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(loggedIn: Boolean) {
        try {
            if (!loggedIn) {
                if (sessionSeen.element) repository.clear()
            } else {
                sessionSeen.element = true
                // A working set stored from a subscription link is dropped once logged in.
                if (repository.store.readProvenance() == WorkingSetChannel.SUBSCRIPTION_LINK) {
                    repository.clear()
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation still stops the collection; any other failure is just
            // logged and collection continues.
            throw ce
        } catch (t: Throwable) {
            println("W/WorkingSetRepository: session wipe (loggedIn=$loggedIn) failed: ${t.message}")
        }
    }
}
