package com.brivofen.data.referral

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * Forwards session start/end edges to the repository. An end is only forwarded after a
 * start has been seen. Cancellation is re-thrown; any other failure is logged.
 */
internal class SessionStateCollector(
    private val sessionSeen: Ref.BooleanRef,
    private val repository: ReferralRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            if (value) {
                // A repeated true calls onSessionStarted again each time.
                sessionSeen.element = true
                repository.onSessionStarted()
            } else if (sessionSeen.element) {
                // The flag is cleared before the call, so a second false is dropped even if
                // onSessionEnded throws.
                sessionSeen.element = false
                repository.onSessionEnded()
            }
        } catch (e: CancellationException) {
            // Cancellation has to propagate so the collector can stop; the Throwable branch below
            // would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            // Swallow + warn: a failed start/end is logged, not rethrown.
            warn(
                if (value) "handling a session start failed"
                else "handling a session end failed",
                e,
            )
        }
    }
}
