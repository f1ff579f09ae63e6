package com.brivofen.data.billing.googleplay

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One run of the Play flow that belongs to the app lifetime, not to whoever is signed in.
 *
 * Only the userless parts live here: the scope that runs it and the state that belongs to no account.
 */
internal class PlaySession(
    private val appScope: CoroutineScope,

    /** Asked on every call to [eligible]. */
    private val eligibility: () -> Boolean,
) {
    /** Cleared by [end]. */
    val notice = MutableStateFlow<StoreNotice?>(null)

    /**
     * Cleared by [end] together with [notice], under the same lock.
     */
    val held = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Advanced by [end]. [forAccount] compares against it under [lock], so a write that was started
     * before [end] cannot land after it.
     */
    private val counter = AtomicInteger(0)

    /** The work that runs under [scope]. Replaced together with it, because cancelling a scope ends it for good; the passed-in [appScope] is never cancelled. */
    private val scopeRef = AtomicReference(childScopeOf(appScope))

    /** Whether the Play flow may run; [eligibility] is asked anew each time. */
    fun eligible(): Boolean = eligibility()

    /**
     * The scope the background Play work runs in.
     *
     * Replaced by [end]: cancel it there and it dies for good.
     */
    val scope: CoroutineScope
        get() = scopeRef.get()

    /** The run [forAccount] accepts. */
    val epoch: Int get() = counter.get()

    /**
     * Runs [write] under [lock] only if [accountEpoch] is still the current run. A call serialised
     * before [end] writes; one serialised after does nothing. The result says which.
     */
    suspend fun forAccount(accountEpoch: Int, write: () -> Unit): Boolean = lock.withLock {
        // An epoch taken before [end] no longer matches once [end] has advanced the counter.
        val current = counter.get() == accountEpoch
        // [write] runs while [lock] is held, so [end] cannot interleave with it.
        if (current) write()
        current
    }

    /**
     * The flow stops belonging to the run that is ending: its scope and everything in it are
     * cancelled, the notice and the held set are cleared.
     */
    suspend fun end() {
        // Everything below runs under the lock [forAccount] takes, so no write lands between these
        // steps.
        lock.withLock {
            // Advanced first, so any [forAccount] queued behind this lock sees a stale epoch and
            // skips its write.
            counter.incrementAndGet()
            // A fresh child is swapped in before the old one is cancelled, so [scope] never
            // returns a cancelled scope.
            scopeRef.getAndSet(childScopeOf(appScope)).cancel()
            notice.value = null
            held.value = emptySet()
        }
    }

    /**
     * A login or scope change: an account signed out or limited ends the run; while Play is not
     * offered ([configEnabled] false) no purchase notice stays up.
     */
    suspend fun onSessionState(loggedIn: Boolean, scoped: Boolean, configEnabled: Boolean) {
        if (!loggedIn || scoped) end() else if (!configEnabled) notice.value = null
    }

    private val lock = Mutex()
}
