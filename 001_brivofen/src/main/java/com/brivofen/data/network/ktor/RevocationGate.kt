package com.brivofen.data.network.ktor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeSource

/**
 * Coalesces a burst of 401s into one revocation confirmation per token.
 *
 * A 401 against a *different* token is not a duplicate of the first — it is a separate
 * incident warranting its own suspicion. Keyed by the exact token the 401 was received for.
 */
internal class RevocationGate {
    private val mutex = Mutex()

    /**
     * Volatile because clearSuspicion reads this outside the mutex.
     */
    @Volatile
    private var suspicion: Suspicion? = null

    /**
     * True when [token] was rejected continuously for at least [REVOCATION_CONFIRM_WINDOW]
     * since its first 401 under the current suspicion. A 401 for a different token opens a
     * fresh suspicion and returns false.
     */
    suspend fun confirmsRevocation(token: String): Boolean = mutex.withLock {
        val current = suspicion
        if (current == null || current.token != token) {
            // Only one suspicion is held at a time. A 401 for a new token replaces the old one and
            // starts its clock.
            suspicion = Suspicion(token, TimeSource.Monotonic.markNow())
            false
        } else {
            // Repeated 401s never reset the mark. A 401 at t=0 and again once the window has
            // passed confirms revocation.
            current.firstRejected.elapsedNow() >= REVOCATION_CONFIRM_WINDOW
        }
    }

    /** Drops [token]'s suspicion. No-op when a different suspicion has since superseded it. */
    suspend fun clearSuspicion(token: String) {
        // This unlocked check skips the mutex on a mismatch. The check is repeated under the lock
        // because another call may replace the suspicion in between.
        if (suspicion?.token != token) return
        mutex.withLock {
            if (suspicion?.token == token) suspicion = null
        }
    }
}
