/*
 * Tracks one kind of web checkout from opening the browser to confirming the purchase arrived,
 * exposing progress through phase. start saves a witness baseline in the store before opening;
 * onReturn launches confirm, which finds the live attempt, waits for arrival, then sets Activated
 * and calls onArrival. The mutex guards sessionEpoch, store writes and most phase changes.
 * endSession bumps the epoch so in-flight work from an earlier session cannot commit.
 */
package com.brivofen.data.billing.appstore

import com.brivofen.data.auth.AuthRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WebPurchaseTrack<A : WebAttempt>(
    private val kind: WebCheckoutKind,
    private val store: WebAttemptStore<A>,
    private val witness: WebPurchaseWitness<A>,
    private val onArrival: () -> Unit,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope,
) {
    private val _phase = MutableStateFlow<AppStoreWebCheckoutPhase>(AppStoreWebCheckoutPhase.Idle)
    val phase: StateFlow<AppStoreWebCheckoutPhase> = _phase.asStateFlow()
    private val lock = Mutex()
    private var sessionEpoch = 0
    /**
     * Holds the current confirm job and when it began; it is swapped by compareAndSet so only one
     * confirmation counts as current.
     */
    private val confirmation = AtomicReference<Confirmation?>(null)

    suspend fun prepare() = witness.prepare()

    /**
     * Returns true only if a baseline was saved and open returned true; any non-cancellation
     * exception from open counts as not opened.
     */
    suspend fun start(open: suspend () -> Boolean): Boolean {
        val begun = begin()
        var opened = false
        // The outcome is journaled and an unopened attempt cleared even when cancelled.
        try {
            opened = begun && try {
                open()
            } catch (exception: CancellationException) {
                throw exception
            } catch (fault: Throwable) {
                false
            }
        } finally {
            journalOpen(begun, opened)
        }
        return opened
    }

    private suspend fun journalOpen(begun: Boolean, opened: Boolean) {
        // NonCancellable lets the clear still run when the caller was cancelled, so onReturn finds
        // no stale attempt to confirm.
        if (begun && !opened) withContext(NonCancellable) { store.clear() }
        val outcome = when {
            opened -> "opened"
            begun -> "not_opened"
            else -> "no_baseline"
        }
        journalWebCheckout(kind, "open", outcome)
    }

    fun onReturn() {
        val current = confirmation.get()
        // Repeated returns within SAME_RETURN of a still-running confirmation are ignored instead
        // of restarting it.
        if (current != null && current.job.isActive && current.startedAt.elapsedNow() < SAME_RETURN) return
        val next = Confirmation(
            job = appScope.launch(start = CoroutineStart.LAZY) { confirm() },
            startedAt = TimeSource.Monotonic.markNow(),
        )
        if (confirmation.compareAndSet(current, next)) {
            current?.job?.cancel()
            next.job.start()
        } else {
            next.job.cancel()
        }
    }

    fun consumeActivation() {
        // Only Activated is reset, so a Checking phase in progress stays.
        _phase.compareAndSet(AppStoreWebCheckoutPhase.Activated, AppStoreWebCheckoutPhase.Idle)
    }

    suspend fun endSession() {
        confirmation.get()?.job?.cancel()
        lock.withLock {
            sessionEpoch += 1
            store.clear()
            _phase.value = AppStoreWebCheckoutPhase.Idle
        }
    }

    private suspend fun begin(): Boolean {
        // The epoch is read before the unlocked baseline call and compared after it, so a session
        // ended in between makes begin return false.
        val epoch = lock.withLock { sessionEpoch }
        val baseline = witness.baseline()
        return lock.withLock {
            if (baseline == null || epoch != sessionEpoch || !authRepository.isLoggedIn.value) {
                return@withLock false
            }
            confirmation.get()?.job?.cancel()
            // The cancelled confirmation may have left Checking set, so it is reset here.
            _phase.compareAndSet(AppStoreWebCheckoutPhase.Checking, AppStoreWebCheckoutPhase.Idle)
            store.save(baseline)
            true
        }
    }

    private suspend fun confirm() {
        val job = currentCoroutineContext()[Job]
        val pending = lock.withLock {
            val attempt = store.live(appStoreNowEpochSeconds())
            if (attempt != null) {
                _phase.value = AppStoreWebCheckoutPhase.Checking
            } else if (confirmation.get()?.job === job) {
                _phase.compareAndSet(AppStoreWebCheckoutPhase.Checking, AppStoreWebCheckoutPhase.Idle)
            }
            sessionEpoch to attempt
        }
        val (epoch, attempt) = pending
        if (attempt == null) return

        // The wait happens outside the lock, so endSession and begin are not blocked while it
        // runs.
        val activated = witness.awaitArrival(attempt)
        val committed = lock.withLock {
            // Results from an ended session or a replaced job are still journaled but never change
            // the phase or trigger onArrival.
            val current = epoch == sessionEpoch && confirmation.get()?.job === job
            if (current) {
                if (activated) store.clear()
                _phase.value = if (activated) AppStoreWebCheckoutPhase.Activated else AppStoreWebCheckoutPhase.Idle
            }
            current && activated
        }
        journalWebCheckout(kind, "confirm", if (activated) "activated" else "timeout")
        if (committed) onArrival()
    }
}
