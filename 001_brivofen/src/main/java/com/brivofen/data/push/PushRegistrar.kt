package com.brivofen.data.push

import com.brivofen.data.network.ktor.looksLikeInterception
import com.brivofen.data.network.retryAfterSeconds as networkRetryAfterSeconds
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.network.runCatchingCancellable
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps this install's push registration in step with the signed-in session: registers the
 * transport address with the server, retries transient failures with a bounded backoff, and
 * tears the registration and local push state down on sign-out.
 */
class PushRegistrar internal constructor(
    internal val api: PushApi,
    private val registrationStore: PushRegistrationStore,
    private val seenStore: PushSeenStore,
    private val addressSource: PushAddressSource,
    private val environmentSource: PushEnvironmentSource,
    private val presenter: PushPresenter,
    private val tokenManager: TokenManager,
    /** Process-lifetime scope — survives sign-out. */
    private val appScope: CoroutineScope,
) : PushRegistrationSink {

    /** Every read-then-write sequence in this class runs under this one lock. */
    private val syncMutex = Mutex()

    private val started = AtomicBoolean(false)

    /** Teardown in progress; no registration is sent, saved or scheduled while it is set. */
    internal val sessionEnding = AtomicBoolean(false)

    /** The server refused this session for good; no further registrations are sent. */
    private var sessionTerminal = false

    /** Transient attempts already spent this session. */
    private var transientAttempts = 0

    /** A registration is owed regardless of any stored record. */
    private var sessionPutOwed = false

    /** The session id captured when a sign-out began, used if that sign-out is aborted. */
    @Volatile
    private var teardownSessionId: String? = null

    /** The delayed-retry job, if one is pending. */
    @Volatile
    private var retryJob: Job? = null

    /** Bumped on every teardown so in-flight work can tell it has gone stale. */
    internal val teardownEpoch = AtomicInteger(0)

    // MARK: Start

    /** Starts observing login state and the transport address. Idempotent. */
    fun start(isLoggedIn: Flow<Boolean>) {
        // Only the first call launches the collectors; later calls return here.
        if (!started.compareAndSet(false, true)) return

        appScope.launch {
            // Repeated equal login values start or tear down a session only once.
            isLoggedIn.distinctUntilChanged().collect { loggedIn ->
                if (loggedIn) {
                    onSessionStarted()
                } else {
                    onSessionEnded()
                }
            }
        }

        appScope.launch {
            // A null address never triggers a sync, and each distinct address triggers one.
            addressSource.address
                .filterNotNull()
                .distinctUntilChanged()
                .collect { syncIfNeeded(PushSyncTrigger.ADDRESS_CHANGED) }
        }
    }

    // MARK: Sync

    /** Registers when the desired binding differs from the confirmed record; serialised. */
    suspend fun syncIfNeeded(trigger: PushSyncTrigger) {
        val delayMs = syncMutex.withLock { syncLocked(trigger) }
        // Scheduled outside the lock so the retry can take it again.
        if (delayMs != null && !sessionEnding.get()) {
            // The calling job is passed so armRetry can tell whether it was reached from the
            // pending retry itself.
            armRetry(delayMs, currentCoroutineContext()[Job])
        }
    }

    private fun armRetry(delayMs: Long, caller: Job?) {
        // No retry is armed while a teardown is in progress.
        if (sessionEnding.get()) return

        val pending = retryJob
        // A retry already pending elsewhere is left to run; the retry job itself may re-arm.
        if (pending != null && pending.isActive && pending != caller) return

        val epoch = teardownEpoch.get()
        retryJob = appScope.launch {
            delay(delayMs)
            // A teardown since arming makes this retry stale.
            if (epoch != teardownEpoch.get()) return@launch
            syncIfNeeded(PushSyncTrigger.RETRY)
        }
    }

    /** Returns the transient backoff to retry after, or null for accepted / terminal / skipped. */
    private suspend fun syncLocked(trigger: PushSyncTrigger): Long? {
        if (sessionEnding.get() || sessionTerminal) return null
        if (!environmentSource.registrationAllowed) return null

        val loggedIn = tokenManager.isLoggedIn().value
        if (!loggedIn) return null
        // Scoped sync sessions never register.
        if (tokenManager.isScopedSync()) return null

        val address = addressSource.address.value ?: return null
        val environment = environmentSource.snapshot()
        val request = buildPushRegistrationRequest(address, environment)

        val userId = tokenManager.currentUser.first()?.userId
        val deviceId = tokenManager.getOrCreateDeviceId()
        val now = Clock.System.now().toEpochMilliseconds()

        // After a session starts or resumes, the registration is sent even when the stored record
        // already confirms the same binding.
        if (!sessionPutOwed) {
            if (registrationStore.get()?.confirms(request, userId, deviceId, now) == true) {
                return null
            }
        }

        // The epoch is read under the lock before the request. A teardown during the request
        // changes it, and the outcome is then ignored.
        return register(request, userId, deviceId, trigger, epochSnapshot = teardownEpoch.get(), now = now)
    }

    /** Returns the transient backoff to retry after, or null for accepted / terminal. */
    private suspend fun register(
        request: PushRegistrationRequest,
        userId: String?,
        deviceId: String,
        trigger: PushSyncTrigger,
        epochSnapshot: Int,
        now: Long,
    ): Long? {
        if (sessionEnding.get()) return null
        if (transientAttempts >= MAX_TRANSIENT_ATTEMPTS) {
            warn("registration budget spent (${transientAttempts} attempts); not retrying this session")
            return null
        }

        return when (val outcome = attempt(request)) {
            is PushOutcome.Accepted -> {
                // The session may have ended while the request was in flight.
                if (epochSnapshot != teardownEpoch.get() || sessionEnding.get() ||
                    !tokenManager.isLoggedIn().value
                ) {
                    warn("registration confirmed after the session ended; discarding the record")
                    return null
                }
                // The record carries the time read before the request, not the time of the
                // response.
                registrationStore.save(PushRegistrationRecord(request, userId, deviceId, now))
                // Acceptance restores the full retry budget.
                transientAttempts = 0
                sessionPutOwed = false
                null
            }

            is PushOutcome.Terminal -> {
                // A refusal that arrives after a teardown is not recorded, so it cannot block the
                // next session.
                if (epochSnapshot == teardownEpoch.get() && !sessionEnding.get()) {
                    sessionTerminal = true
                    warn("registration refused (${outcome.reason}, trigger=$trigger); not retrying this session")
                }
                null
            }

            is PushOutcome.Transient -> {
                // A failure that arrives after a teardown schedules nothing.
                if (epochSnapshot != teardownEpoch.get() || sessionEnding.get()) {
                    return null
                }
                // transientAttempts is always below MAX_TRANSIENT_ATTEMPTS here because of the
                // check above, so the index stays within BACKOFF_MS. With no Retry-After, the
                // first transient failure waits 30 s, the second 300 s and the third 1 800 s.
                // After that the budget is spent. A server Retry-After replaces the table but
                // still spends an attempt.
                val waitMs = outcome.retryAfterMs ?: BACKOFF_MS[transientAttempts]
                transientAttempts += 1
                waitMs
            }
        }
    }

    /** One bounded registration request; a timeout or failure counts as transient. */
    private suspend fun attempt(request: PushRegistrationRequest): PushOutcome =
        withTimeoutOrNull(REGISTER_ATTEMPT_TIMEOUT_MS) {
            // Any thrown failure, and a timeout (null from withTimeoutOrNull), both become
            // Transient with no Retry-After.
            runCatchingCancellable { classify(api.register(request)) }
                .getOrElse { PushOutcome.Transient(retryAfterMs = null) }
        } ?: PushOutcome.Transient(retryAfterMs = null)

    // MARK: Teardown

    /**
     * Unregisters while the credential still exists, then forgets local push state. The caller
     * awaits this before revoking the credential.
     */
    override suspend fun unregisterBeforeSignOut() {
        // The session id is read before teardown begins, so an aborted sign-out can be matched to
        // the same session later.
        teardownSessionId = runCatchingCancellable { tokenManager.currentSessionId() }.getOrNull()
        // This is set before waiting for the lock. A registration then in flight sees the bumped
        // epoch and discards its result instead of saving it.
        beginTeardown()
        runCatchingCancellable {
            withTimeoutOrNull(UNREGISTER_TOTAL_TIMEOUT_MS) {
                syncMutex.withLock {
                    // Without a record or an address, there is nothing registered to remove.
                    if (registrationStore.get() == null && addressSource.address.value == null) {
                        return@withTimeoutOrNull
                    }
                    // The unregister call needs the credential, so it is skipped once signed out
                    // or in scoped sync.
                    if (!tokenManager.isLoggedIn().value || tokenManager.isScopedSync()) {
                        return@withTimeoutOrNull
                    }
                    // A hung unregister must not hold sign-out up.
                    withTimeoutOrNull(UNREGISTER_TIMEOUT_MS) { api.unregister() }
                }
            }
        }.onFailure { warn("unregister failed: ${it.message}") }
        // Runs even when the unregister above failed or timed out.
        runCatchingCancellable { forgetLocalState() }
            .onFailure { warn("local push state cleanup failed: ${it.message}") }
    }

    /** Undoes [unregisterBeforeSignOut] when the sign-out it served never committed. */
    override fun resumeAfterAbortedSignOut() {
        val abortedSessionId = teardownSessionId
        // Not awaited: the sign-out flow is waiting to finish.
        appScope.launch {
            runCatchingCancellable { resumeSession(abortedSessionId) }
                .onFailure { warn("resuming after an aborted sign-out failed: ${it.message}") }
        }
    }

    /**
     * Clears the teardown flag and restores demand, but only while a teardown is in progress and
     * the current session is still the one the aborted sign-out acted for.
     */
    private suspend fun resumeSession(abortedSessionId: String?) {
        val resumed = syncMutex.withLock {
            // A null captured id never matches, so a sign-out whose session id could not be read
            // is never resumed.
            val sameSession = abortedSessionId != null &&
                tokenManager.isLoggedIn().value &&
                tokenManager.currentSessionId() == abortedSessionId
            if (sessionEnding.get() && sameSession) {
                sessionTerminal = false
                transientAttempts = 0
                // Teardown cleared the stored record, so a registration is owed again.
                sessionPutOwed = true
                sessionEnding.set(false)
                true
            } else {
                false
            }
        }
        if (resumed) syncIfNeeded(PushSyncTrigger.SESSION_RESUMED)
    }

    internal suspend fun onSessionStarted() {
        // The epoch is read before the lock. A teardown that runs while this waits changes it, and
        // the start is dropped.
        val epoch = teardownEpoch.get()
        // A teardown that began before the lock was taken wins.
        val current = syncMutex.withLock {
            if (epoch != teardownEpoch.get()) {
                false
            } else {
                sessionTerminal = false
                transientAttempts = 0
                sessionPutOwed = true
                sessionEnding.set(false)
                true
            }
        }
        if (!current) return
        clearTrayIfNewSession()
        if (environmentSource.registrationAllowed) {
            // A failure here is only logged. The sync below still runs on whatever address is
            // already known.
            runCatchingCancellable { addressSource.ensureRegistered() }
                .onFailure { warn("transport registration failed: ${it.message}") }
        }
        syncIfNeeded(PushSyncTrigger.SESSION_STARTED)
    }

    /** Cancels stale notifications once per session, remembering the session it cleared for. */
    private suspend fun clearTrayIfNewSession() {
        val sessionId = runCatchingCancellable { tokenManager.currentSessionId() }.getOrNull()
        val clearedFor = runCatchingCancellable { registrationStore.trayClearedForSession() }.getOrNull()
        // A null session id never matches, so the tray is cleared every time and nothing is
        // remembered.
        if (sessionId != null && sessionId == clearedFor) return
        runCatchingCancellable { presenter.cancelAll() }
            .onFailure { warn("cancelling stale notifications failed: ${it.message}") }
        if (sessionId == null) return
        runCatchingCancellable { registrationStore.saveTrayClearedForSession(sessionId) }
            .onFailure { warn("remembering the cleared session failed: ${it.message}") }
    }

    internal suspend fun onSessionEnded() {
        // The flag is raised before waiting for the lock, so no new registration starts meanwhile.
        beginTeardown()
        // Under the mutex so a registration in flight cannot persist after the clear.
        syncMutex.withLock { forgetLocalState() }
        runCatchingCancellable { presenter.cancelAll() }
            .onFailure { warn("cancelling notifications on sign-out failed: ${it.message}") }
    }

    /** Everything a session leaves behind. Idempotent. */
    private suspend fun forgetLocalState() {
        // Cancelling the pending retry stops it from registering for a session that has ended.
        retryJob?.cancel()
        retryJob = null
        registrationStore.clear()
        seenStore.clear()
        sessionTerminal = false
        transientAttempts = 0
        sessionPutOwed = false
    }

    private fun beginTeardown() {
        sessionEnding.set(true)
        teardownEpoch.incrementAndGet()
    }

    private sealed interface PushOutcome {
        data object Accepted : PushOutcome

        data class Transient(val retryAfterMs: Long?) : PushOutcome

        data class Terminal(val reason: String) : PushOutcome
    }

    private suspend fun classify(response: HttpResponse): PushOutcome {
        return when (response.status.value) {
            HttpStatusCode.OK.value -> accepted(response)
            HttpStatusCode.UpgradeRequired.value ->
                PushOutcome.Terminal("device_id_required")
            HttpStatusCode.NotFound.value ->
                PushOutcome.Terminal("route_absent")
            HttpStatusCode.Forbidden.value -> PushOutcome.Terminal("forbidden")
            HttpStatusCode.UnprocessableEntity.value ->
                PushOutcome.Terminal("unsupported_build")
            HttpStatusCode.BadRequest.value ->
                PushOutcome.Terminal("validation")
            HttpStatusCode.PayloadTooLarge.value ->
                PushOutcome.Terminal("body_too_large")
            HttpStatusCode.Unauthorized.value ->
                PushOutcome.Terminal("unauthenticated")
            HttpStatusCode.TooManyRequests.value ->
                PushOutcome.Transient(
                    retryAfterMs = retryAfterSeconds(response)?.times(MILLIS_PER_SECOND)
                )
            // Server errors and unexpected statuses are retried.
            else -> PushOutcome.Transient(retryAfterMs = null)
        }
    }

    /** Accepted only on `success` with a non-blank result; an HTML page does not count. */
    private suspend fun accepted(response: HttpResponse): PushOutcome {
        // A 200 with an HTML body is retried, not confirmed.
        if (response.looksLikeInterception()) {
            warn("registration answered 200 with an HTML body — not the notification service")
            return PushOutcome.Transient(retryAfterMs = null)
        }
        val parsed =
            runCatchingCancellable { response.body<PushRegistrationEnvelope>() }.getOrNull()
        val result = parsed?.data?.result
        // Both `success` and a non-blank result are required. A missing or unparseable body is
        // retried.
        if (parsed?.success == true && !result.isNullOrBlank()) {
            return PushOutcome.Accepted
        }
        warn("registration answered 200 with an unrecognised envelope")
        return PushOutcome.Transient(retryAfterMs = null)
    }

    /** The server's Retry-After in seconds, clamped to a sane range. */
    private fun retryAfterSeconds(response: HttpResponse): Long? =
        response.networkRetryAfterSeconds()?.coerceIn(1L, MAX_RETRY_AFTER_SECONDS)

    internal fun warn(message: String) {
        println("W/PushRegistrar: $message")
    }

    private companion object {
        /** Backoff per transient attempt, indexed by the attempts already spent. */
        val BACKOFF_MS = longArrayOf(30_000L, 300_000L, 1_800_000L)
        const val MILLIS_PER_SECOND = 1_000L

        /** Ceiling on a server-supplied Retry-After. */
        const val MAX_RETRY_AFTER_SECONDS = 1_800L

        const val REGISTER_ATTEMPT_TIMEOUT_MS = 30_000L

        const val UNREGISTER_TIMEOUT_MS = 5_000L

        /**
         * This equals REGISTER_ATTEMPT_TIMEOUT_MS plus UNREGISTER_TIMEOUT_MS (30 000 + 5 000). It
         * leaves room to wait out a registration attempt holding the lock, then unregister.
         */
        const val UNREGISTER_TOTAL_TIMEOUT_MS = 35_000L
        /**
         * This must not exceed the number of BACKOFF_MS entries, or the backoff lookup runs past
         * the table.
         */
        const val MAX_TRANSIENT_ATTEMPTS = 3
    }
}
