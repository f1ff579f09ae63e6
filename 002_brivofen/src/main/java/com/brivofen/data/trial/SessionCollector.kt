package com.brivofen.data.trial

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Reacts to tunnel sessions starting and ending.
 *
 * Failures are logged rather than rethrown; cancellation still
 * propagates.
 */
internal class SessionCollector(
    private val sessionSeen: Ref.BooleanRef,
    private val repository: TrialRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(started: Boolean) {
        try {
            if (started) {
                // Set before the eligibility check, so a later end is handled even when no start
                // was launched.
                sessionSeen.element = true
                // The start is launched in the session scope, not awaited.
                if (repository.isEligible()) {
                    repository.sessionScope.get().launch { repository.startRefresh(true) }
                }
            } else {
                // Only close a session that was seen starting.
                if (!sessionSeen.element) return
                // Cleared before onSessionEnded, so a repeated end is ignored even if that call
                // throws.
                sessionSeen.element = false
                repository.onSessionEnded()
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not logged as a failure.
            throw cancelled
        } catch (fault: Throwable) {
            warn(if (started) "handling a session start failed" else "handling a session end failed", fault)
        }
    }
}
