/*
 * Turns a Boolean session flow into trial actions. A true value marks a session as seen and may
 * start a trial in the background. A false value reports a session end, but only after a start has
 * been seen. The seen flag is held in a Ref, so it carries over between emissions.
 */
package com.brivofen.data.trial

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class TrialSessionLifecycleCollector(
    private val sessionSeen: Ref.BooleanRef,
    private val repository: TrialRepository
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Without this guard, one failure while handling a change kills the
        // collector and every later transition is lost for the process lifetime.
        try {
            if (value) {
                sessionSeen.element = true
                if (repository.isEligible()) {
                    // The start is launched in the session scope, so it does not hold up this
                    // collector, and its failures are not caught by the try here.
                    repository.sessionScope.get().launch {
                        repository.softStart(TrialStart.Launcher)
                    }
                }
            } else if (sessionSeen.element) {
                // An end only counts after a start has been seen.
                sessionSeen.element = false
                repository.onSessionEnded()
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation can still stop the collector; otherwise the Throwable catch
            // below would swallow it.
            throw error
        } catch (error: Throwable) {
            warn(if (value) "handling a session start failed" else "handling a session end failed", error)
        }
    }
}
