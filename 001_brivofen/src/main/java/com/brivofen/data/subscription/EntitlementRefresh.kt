package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.data.workingset.WorkingSetRepository
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Re-reads the entitlement witnesses (profile, subscription, catalogue and the working set)
 * when they may be stale.
 *
 * [rereadAll] re-reads every witness and walks the working set. [onSessionAnswer] reacts to a
 * session tier answer and launches a re-read when that answer disagrees with the held ticket or
 * the other witnesses, or when a foreground entry finds the last re-read far enough back.
 */
class EntitlementRefresh(
    private val authRepository: AuthRepository,
    private val billingRepository: BillingRepository,
    private val serverRepository: ServerRepository,
    private val workingSetRepository: WorkingSetRepository,
    private val appScope: CoroutineScope,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val lock = Mutex()
    private var lastRereadAtMs: Long? = null
    private var lastMismatchTier: Tier? = null
    private var lastMismatchAtMs: Long? = null
    private var lastForcedWalkAtMs: Long? = null
    private var mismatchRepeats = 0
    private var sessionReread: Job? = null

    /**
     * Re-reads every witness, walking the working set and syncing the catalogue, after stamping
     * both the re-read and the forced-walk clocks.
     */
    suspend fun rereadAll(): EntitlementReread {
        // The clocks are stamped under the lock, but the re-read itself runs outside it, so
        // session answers are not held up while it runs.
        lock.withLock {
            val now = nowMillis()
            lastRereadAtMs = now
            lastForcedWalkAtMs = now
        }
        return reread(walk = true, syncCatalogue = true)
    }

    /**
     * Stamps the re-read clock, so a foreground answer shortly after is not treated as spaced.
     */
    suspend fun noteSessionBegan() = lock.withLock { lastRereadAtMs = nowMillis() }

    /**
     * Reacts to a session tier answer: launches a re-read when [serverTier] disagrees with the held
     * ticket or the other witnesses (backed off per tier), or on a spaced foreground entry.
     *
     * Does nothing while a re-read launched earlier is still running. The working set is walked only
     * on a mismatch with the held ticket, and no more often than [FORCED_WALK_MIN_SPACING].
     */
    suspend fun onSessionAnswer(serverTier: Tier, foregroundEntry: Boolean) {
        // Taken before the lock, so the stamps record when the answer arrived, not when the lock
        // was won.
        val now = nowMillis()
        // Evaluated before taking the lock.
        val ticketDisagrees = heldTicketTier() != serverTier
        val suspects = ticketDisagrees || witnessesDisagree(serverTier)
        lock.withLock {
            if (!suspects) forgetMismatch()
            // This return leaves onSessionAnswer and releases the lock. An agreeing answer has
            // already cleared the backoff above, even while a re-read is running.
            if (sessionReread?.isActive == true) return
            val trigger = when {
                suspects && mismatchDue(serverTier, now) -> TRIGGER_MISMATCH
                // A suspected mismatch that is still backed off can fall through to here and
                // re-read as a foreground entry.
                foregroundEntry && isSpaced(lastRereadAtMs, now, REREAD_MIN_SPACING) -> TRIGGER_FOREGROUND
                else -> return
            }
            if (trigger == TRIGGER_MISMATCH) {
                // A different tier restarts the count at 1, so its backoff begins again at
                // [REREAD_MIN_SPACING].
                mismatchRepeats = if (serverTier == lastMismatchTier) mismatchRepeats + 1 else 1
                lastMismatchTier = serverTier
                lastMismatchAtMs = now
            }
            // A disagreement with the other witnesses alone never walks. Only a disagreement with
            // the held ticket does.
            val walk = trigger == TRIGGER_MISMATCH && ticketDisagrees &&
                isSpaced(lastForcedWalkAtMs, now, FORCED_WALK_MIN_SPACING)
            if (walk) lastForcedWalkAtMs = now
            // Spacing counts from the launch, not from when the re-read finishes.
            lastRereadAtMs = now
            // Launched under the lock, so a concurrent answer sees the job in sessionReread.
            sessionReread = appScope.launch {
                rereadForSession(trigger, walk)
            }
        }
    }

    /**
     * A new tier is due straight away; the same tier again doubles [REREAD_MIN_SPACING] with each
     * repeat, up to [MISMATCH_MAX_DOUBLINGS] times and capped at [MISMATCH_MAX_SPACING].
     */
    private fun mismatchDue(serverTier: Tier, now: Long): Boolean {
        // The first mismatch of a tier skips the backoff. mismatchRepeats still describes the
        // previous tier here, and the caller resets it.
        if (serverTier != lastMismatchTier) return true
        val doublings = (mismatchRepeats - 1).coerceIn(0, MISMATCH_MAX_DOUBLINGS)
        // Worked example: repeats 1, 2, 3, 4 give 5, 10, 20 and 40 minutes. Repeat 5 or more gives
        // 5 × 16 = 80 minutes, capped to 60.
        val spacing = (REREAD_MIN_SPACING * (1 shl doublings)).coerceAtMost(MISMATCH_MAX_SPACING)
        return isSpaced(lastMismatchAtMs, now, spacing)
    }

    private fun forgetMismatch() {
        lastMismatchTier = null
        lastMismatchAtMs = null
        mismatchRepeats = 0
    }

    /**
     * Runs the re-read a session answer asked for, warns about whatever was not re-read and logs
     * the outcome.
     */
    private suspend fun rereadForSession(trigger: String, walk: Boolean) {
        // A throw counts as nothing re-read.
        val answers = runCatchingCancellable { reread(walk, syncCatalogue = false) }
            .onFailure { warn("$trigger re-read threw: ${it.message}") }.getOrNull()
        val unanswered = when {
            answers == null -> listOf("everything")
            // A walk that came back but was neither updated nor unchanged counts as not re-read.
            walk && !answered(answers.workingSet) -> answers.unanswered + "working set (${answers.workingSet})"
            else -> answers.unanswered
        }
        if (unanswered.isNotEmpty()) warn("$trigger re-read: not re-read: ${unanswered.joinToString()}")
        DiagnosticLog.log(
            if (unanswered.isEmpty()) DiagnosticLevel.INFO else DiagnosticLevel.WARNING,
            DiagnosticCategory.SUBSCRIPTION,
            "Entitlement re-read",
            mapOf(
                "trigger" to trigger,
                // Blank when the walk was asked for but no result came back.
                "working_set" to if (walk) answers?.workingSet?.toString() ?: "" else "not asked",
                "outcome" to if (unanswered.isEmpty()) "ANSWERED" else "FAILED",
            ),
        )
    }

    private suspend fun reread(walk: Boolean, syncCatalogue: Boolean): EntitlementReread = coroutineScope {
        // Independent reads, run concurrently.
        val snapshot = async { if (walk) workingSetRepository.refresh(foreground = true, bypassCache = true) else null }
        val profile = async { authRepository.getUserProfile().isSuccess }
        // Skipped while scoped.
        val subscription = async {
            // While scoped, the subscription counts as answered without calling billing.
            authRepository.isScoped().value || billingRepository.getSubscription().isSuccess
        }
        // A catalogue that was not asked to sync counts as answered.
        val catalogue = async { !syncCatalogue || serverRepository.syncServers().isSuccess }
        val unanswered = buildList {
            if (!profile.await()) add("profile")
            if (!subscription.await()) add("subscription")
            if (!catalogue.await()) add("catalogue")
        }
        // The working set is null when no walk was asked for.
        EntitlementReread(workingSet = snapshot.await(), unanswered = unanswered)
    }

    /** The tier the held working-set ticket carries right now. */
    private fun heldTicketTier(): Tier =
        if (workingSetRepository.state.value.ticket?.let { it.isPremium() && !it.isExpiredAt(nowMillis() / MILLIS_PER_SECOND) } == true) Tier.Premium
        else Tier.Free

    /** The profile tier and the billing state against what the session answer says. */
    private fun witnessesDisagree(serverTier: Tier): Boolean {
        val serverPremium = serverTier is Tier.Premium
        // Billing is ignored while scoped.
        val billing = if (!authRepository.isScoped().value) billingRepository.premiumActive.value else null
        // A null billing state never counts as a disagreement. Only the profile tier is compared
        // then.
        return (authRepository.tier.value is Tier.Premium) != serverPremium ||
            billing != null && billing != serverPremium
    }

    // Goes to standard output, not to [DiagnosticLog].
    private fun warn(message: String) = println("W/EntitlementRefresh: $message")

    private companion object {
        private val REREAD_MIN_SPACING = 5.minutes
        private val MISMATCH_MAX_SPACING = 60.minutes
        private val FORCED_WALK_MIN_SPACING = 5.minutes
        private const val MISMATCH_MAX_DOUBLINGS = 4
        /** The clock counts in millis, ticket expiry in seconds. */
        private const val MILLIS_PER_SECOND = 1000L
        private const val TRIGGER_MISMATCH = "session_mismatch"
        private const val TRIGGER_FOREGROUND = "foreground"

        /** Only an updated or unchanged working set counts as answered. */
        private fun answered(w: WorkingSetRefresh?) = w is WorkingSetRefresh.Updated || w is WorkingSetRefresh.Unchanged

        /** A missing, backwards, or at least [spacing] distance since [lastAtMs] is spaced. */
        private fun isSpaced(lastAtMs: Long?, now: Long, spacing: Duration): Boolean =
            lastAtMs?.let { now - it < 0L || now - it >= spacing.inWholeMilliseconds } ?: true
    }

}
