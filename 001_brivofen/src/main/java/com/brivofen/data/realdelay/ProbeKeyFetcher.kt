package com.brivofen.data.realdelay

import com.brivofen.core.error.AppError
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerializationException
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ServerRepository
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 30 min × 60 s × 1,000 ms = 1,800,000 ms, shared by the device-limit and account halts.
 */
internal const val PROBE_ENTITLEMENT_HALT_MS: Long = 30L * 60L * 1_000L

private val PROBE_LEG_RETRY = 30.minutes
private val PROBE_NETWORK_RETRY = 10.minutes
private val PROBE_CONFIG_RETRY = 24.hours
private val PROBE_MIN_RATE_RETRY = 10.minutes

/** Translates a failed key fetch's [error] into the [ProbeFetchFailure] the policy must apply. */
internal fun probeFetchFailureOf(error: Throwable?): ProbeFetchFailure = when {
    error is AppError.Vpn.PremiumRequired -> ProbeFetchFailure.Locked
    error is AppError.Vpn.DeviceLimitExceeded ->
        ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.DEVICE_LIMIT, PROBE_ENTITLEMENT_HALT_MS)
    // Must stay above the AppError.Auth branch: the first matching branch wins, and that branch
    // halts for the account instead.
    error == AppError.Auth.TooManyAttempts -> rateLimitHalt(0L)
    // Remaining auth and device-identity failures halt for the account.
    error is AppError.Auth ||
        error == AppError.Vpn.DeviceRevoked ||
        error == AppError.Vpn.DeviceNotFound ||
        error == AppError.Vpn.InvalidDeviceId ||
        error == AppError.Vpn.UpdateRequired ->
        ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.ACCOUNT, PROBE_ENTITLEMENT_HALT_MS)
    // Retry-after is floored at 10 minutes: 120 s gives 600,000 ms, while 900 s gives 900,000 ms.
    error is AppError.Network.RateLimited -> rateLimitHalt(error.retryAfterSeconds)
    error is AppError.Network.AuthBackendUnavailable -> rateLimitHalt(error.retryAfterSeconds)
    error == AppError.Network.RateLimitUnavailable -> rateLimitHalt(0L)
    error is AppError.Network.ProtocolUnavailable -> ProbeFetchFailure.ClusterLegDisabled
    error == AppError.Vpn.ServerUnavailable -> ProbeFetchFailure.Backoff(PROBE_LEG_RETRY.inWholeMilliseconds, tryOtherLeg = false)
    error == AppError.Vpn.ConnectionFailed -> ProbeFetchFailure.Backoff(PROBE_NETWORK_RETRY.inWholeMilliseconds, tryOtherLeg = true)
    // Parse and state failures count as bad config, with a 24-hour backoff and no try of the other
    // leg. A null error, or anything unlisted, ends in the 5-minute transport halt.
    error == AppError.Vpn.ConfigInvalid ||
        error is IllegalArgumentException ||
        error is IllegalStateException ||
        error is SerializationException ->
        ProbeFetchFailure.Backoff(PROBE_CONFIG_RETRY.inWholeMilliseconds, tryOtherLeg = false)
    else -> ProbeFetchFailure.Halt(ProbeKeyFetcher.HaltReason.TRANSPORT, 5.minutes.inWholeMilliseconds)
}

/** Rate-limit halt for the server's retry-after, never shorter than [PROBE_MIN_RATE_RETRY]. */
private fun rateLimitHalt(retryAfterSeconds: Long): ProbeFetchFailure.Halt =
    ProbeFetchFailure.Halt(
        ProbeKeyFetcher.HaltReason.RATE_LIMITED,
        maxOf(
            retryAfterSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
            PROBE_MIN_RATE_RETRY.inWholeMilliseconds,
        ),
    )

/**
 * Fetches server keys for probes under one shared gate: request starts are
 * spaced at least 1.5 s apart, at most 60 starts are allowed within an hour,
 * and failures are turned into per-leg backoffs, disabled legs or halts that
 * block further fetches until they expire or the session is reset.
 */
@OptIn(ExperimentalTime::class)
class ProbeKeyFetcher(
    private val serverRepository: ServerRepository,
    private val keyCache: ServerKeyCache,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val log: (String) -> Unit = {},
) {
    // Held across the pacing delay and the network call, so fetches run strictly one at a time and
    // queue behind each other.
    private val gate = Mutex()

    /** Start of the most recent request, for the minimum spacing between starts. */
    private var lastStart: TimeMark? = null

    /** Rolling one-hour window of request starts (the self-imposed cap). */
    private val recentStarts = ArrayDeque<TimeMark>()

    private val _halt = MutableStateFlow<Halt?>(null)

    private val backoffs = MutableStateFlow<Map<RealDelayKey, Backoff>>(emptyMap())

    private val disabledLegs = MutableStateFlow<Set<ConcreteProtocol>>(emptySet())

    enum class HaltReason {
        DEVICE_LIMIT,
        ACCOUNT,
        RATE_LIMITED,
        TRANSPORT,

        /** Self-imposed hourly cap on fetch starts. */
        HOURLY_CAP,
    }

    /**
     * A halt of all key fetches; a null [until] holds until the session is
     * reset. Expired halts are cleared on read with compare-and-set, so a
     * newer halt set in between is not lost.
     */
    data class Halt(val reason: HaltReason, val until: TimeMark?) {
        /**
         * A null until never passes, so such a halt stays active until resetSession clears it.
         */
        val isActive: Boolean get() = until?.hasPassedNow() != true
    }

    sealed interface Outcome {
        data class Stored(val key: CachedServerKey) : Outcome
        data object Locked : Outcome
        data class LegBackoff(val tryOtherLeg: Boolean) : Outcome
        data object ClusterLegDisabled : Outcome
        data class Halted(val halt: Halt) : Outcome
        data object NotNow : Outcome
    }

    /** The active global halt or null — clears an expired one (compare-and-set). */
    fun activeHalt(): Halt? {
        val current = _halt.value
        if (current != null && !current.isActive) {
            _halt.compareAndSet(current, null)
        }
        // If the compare-and-set lost to a newer halt, this read still returns null; the newer
        // halt shows on the next read.
        return current?.takeIf { it.isActive }
    }

    /**
     * Puts a leg whose key was rejected into the same backoff machinery a
     * failed fetch uses: a one-hour backoff that allows trying the other leg.
     */
    fun backOffRejectedKey(serverId: String, protocol: ConcreteProtocol) {
        record(
            serverId,
            protocol,
            ProbeFetchFailure.Backoff(3_600_000L, tryOtherLeg = true),
        )
    }

    /**
     * Fetches one server's key for a probe. Working-set-only legs are never
     * fetched here; otherwise the request waits for a paced slot and only
     * goes out while [isQuiet] holds.
     */
    suspend fun fetch(
        serverId: String,
        protocol: ConcreteProtocol,
        isQuiet: () -> Boolean,
    ): Outcome {
        // Answered without taking the gate, so no start is recorded against the spacing or the
        // hourly cap.
        if (protocol.isWorkingSetOnly) return Outcome.LegBackoff(tryOtherLeg = true)
        return fetchPaced(serverId, protocol, isQuiet)
    }

    /**
     * Under the request gate, so the spacing is previous START → this START
     * for every fetch alike.
     */
    private suspend fun fetchPaced(
        serverId: String,
        protocol: ConcreteProtocol,
        isQuiet: () -> Boolean,
    ): Outcome = gate.withLock {
        blockedOutcome(serverId, protocol)?.let { return@withLock it }
        awaitSlotLocked()?.let { return@withLock it }
        // Checked after the pacing delay, so it reflects the moment the request would go out;
        // NotNow here records no start.
        if (!isQuiet()) return@withLock Outcome.NotNow
        request(serverId, protocol)
    }

    /** Forgets backoffs, disabled legs and halts as [resetSession] does; returns how many backoffs went. */
    fun forgetBackoffs(): Int = backoffs.value.size.also { resetSession() }

    fun resetSession() {
        // lastStart and recentStarts are kept, so spacing and the hourly cap carry over a session
        // reset.
        _halt.value = null
        backoffs.value = emptyMap()
        disabledLegs.value = emptySet()
    }

    private fun blockedOutcome(serverId: String, protocol: ConcreteProtocol): Outcome? {
        val halt = activeHalt()
        // Expired backoffs stay in the map and are only ignored here; a later record for the same
        // key replaces them.
        val backoff = backoffs.value[RealDelayKey(serverId, protocol)]?.takeUnless { it.until.hasPassedNow() }
        // Precedence is global halt, then a disabled leg, then this server's backoff.
        return when {
            halt != null -> Outcome.Halted(halt)
            protocol in disabledLegs.value -> Outcome.ClusterLegDisabled
            backoff != null -> Outcome.LegBackoff(backoff.tryOtherLeg)
            else -> null
        }
    }

    /** @return a [Halt]ed outcome instead of a slot when the hourly cap bites. */
    private suspend fun awaitSlotLocked(): Outcome? {
        // Starts are appended under the gate in time order, so only the head can be older than the
        // window.
        while (recentStarts.firstOrNull()?.let { it.elapsedNow() >= KEY_FETCH_WINDOW } == true) {
            recentStarts.removeFirst()
        }
        if (recentStarts.size >= 60) {
            // The window's oldest start ages out first — that is the reset.
            val until = recentStarts.first() + KEY_FETCH_WINDOW
            // For example, if the oldest of the 60 starts was 10 minutes ago, the halt lasts about
            // 50 minutes.
            val halt = Halt(HaltReason.HOURLY_CAP, until)
            _halt.value = halt
            log("probe key fetch halted: ${recentStarts.size} fetches within the cap window")
            return Outcome.Halted(halt)
        }
        // For example, if the last start was 400 ms ago, this waits 1,100 ms; with no previous
        // start there is no wait.
        val wait = lastStart?.let { 1500.milliseconds - it.elapsedNow() }
        if (wait != null && wait.isPositive()) {
            delay(wait)
        }
        return null
    }

    private suspend fun request(serverId: String, protocol: ConcreteProtocol): Outcome {
        // Recorded before the call, so failed requests still count toward spacing and the cap.
        val started = timeSource.markNow()
        lastStart = started
        recentStarts.addLast(started)
        val result = serverRepository.fetchConfigForProbe(serverId, protocol)
        val label = "$serverId/${protocol.toPinValue()}"
        result.getOrNull()?.let { config ->
            // Reports what happened without payloads.
            val stored = keyCache.putFromProbe(serverId, config)
            log(
                "probe key fetch $label: " +
                    if (stored != null) "stored" else "no session to store it under",
            )
            // A config with nothing to store it under yields NotNow and sets no backoff.
            return if (stored != null) Outcome.Stored(stored) else Outcome.NotNow
        }
        val error = result.exceptionOrNull()
        // Rethrown so a cancelled fetch is never recorded as a backoff or halt.
        if (error is CancellationException) throw error
        val failure = probeFetchFailureOf(error)
        // A locked answer drops the cached key for this server.
        if (failure == ProbeFetchFailure.Locked) {
            keyCache.invalidate(serverId, protocol = null, reason = "premium refusal (probe)")
        }
        // Protocols and exception types only.
        log(
            "probe key fetch $label: ${error?.let { it::class.simpleName }} → $failure",
        )
        return record(serverId, protocol, failure)
    }

    private fun record(
        serverId: String,
        protocol: ConcreteProtocol,
        failure: ProbeFetchFailure,
    ): Outcome = when (failure) {
        ProbeFetchFailure.Locked -> Outcome.Locked
        ProbeFetchFailure.ClusterLegDisabled -> {
            // Disables this protocol for every server until resetSession.
            disabledLegs.update { it + protocol }
            Outcome.ClusterLegDisabled
        }
        is ProbeFetchFailure.Backoff -> {
            val until = timeSource.markNow() + failure.durationMs.milliseconds
            backoffs.update {
                it + (
                    RealDelayKey(serverId, protocol) to Backoff(
                        until = until,
                        tryOtherLeg = failure.tryOtherLeg,
                    )
                )
            }
            Outcome.LegBackoff(failure.tryOtherLeg)
        }
        is ProbeFetchFailure.Halt -> {
            // A null durationMs gives a halt that holds until resetSession.
            val halt = Halt(failure.reason, failure.durationMs?.let { timeSource.markNow() + it.milliseconds })
            _halt.value = halt
            Outcome.Halted(halt)
        }
    }

    private class Backoff(val until: TimeMark, val tryOtherLeg: Boolean)

    private companion object {
        /** Rolling window of the self-imposed hourly cap. */
        val KEY_FETCH_WINDOW: Duration = 1.hours
    }
}
