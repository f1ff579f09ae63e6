package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.data.workingset.WorkingSetRepository
import java.util.concurrent.CancellationException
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
 * EntitlementRefresh — re-reads the entitlement witnesses (profile, subscription, server
 * catalogue, working-set ticket) together and schedules re-reads from session answers.
 */
class EntitlementRefresh(
    private val authRepository: AuthRepository,
    private val billingRepository: BillingRepository,
    private val serverRepository: ServerRepository,
    private val workingSetRepository: WorkingSetRepository,
    private val whitelistQuota: WhitelistQuotaRepository,
    private val trial: TrialRepository,
    private val appScope: CoroutineScope,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    private val lock = Mutex()
    private var lastRereadAtMs: Long? = null
    private var lastMismatchTier: Tier? = null
    private var lastMismatchAtMs: Long? = null
    private var mismatchRepeats = 0
    private var lastForcedWalkAtMs: Long? = null
    private var walkOwedFor: Tier? = null
    private var sessionReread: Job? = null

    /** Re-reads everything immediately, including the working set and the catalogue. */
    suspend fun rereadAll(): EntitlementReread {
        lock.withLock {
            val now = nowMillis()
            // A full re-read always walks, so both spacing clocks restart here and any owed walk
            // is settled.
            lastRereadAtMs = now
            lastForcedWalkAtMs = now
            walkOwedFor = null
        }
        // Runs outside the lock, so session answers are not blocked while the network calls
        // complete.
        return reread(walk = true, syncCatalogue = true)
    }

    /** Anchors the re-read spacing clock without running a re-read. */
    suspend fun noteSessionBegan() = lock.withLock { lastRereadAtMs = nowMillis() }

    /**
     * A session answer arrived: compare the server tier against the held working-set ticket
     * and the other witnesses (API-side tier, billing entitlement), and launch a re-read when
     * a mismatch is due on its backed-off spacing, an owed working-set walk can be paid, or a
     * spaced foreground entry happened. The working set is walked only when the held ticket
     * disagrees with the server tier.
     */
    suspend fun onSessionAnswer(serverTier: Tier, foregroundEntry: Boolean) {
        val now = nowMillis()
        // Read outside the lock. These witnesses come from repository state, so nothing here
        // suspends while the lock is held.
        val ticketMismatch = heldTicketTier() != serverTier
        val anyMismatch = ticketMismatch || witnessesDisagree(serverTier)
        lock.withLock {
            if (!anyMismatch) forgetMismatch()
            if (!ticketMismatch) walkOwedFor = null
            // Debts and mismatch memory are cleared above even while a re-read is in flight; only
            // the launch of a second, overlapping re-read is skipped.
            if (sessionReread?.isActive == true) return
            val walkSpaced = isSpaced(lastForcedWalkAtMs, now, FORCED_WALK_MIN_SPACING)
            val trigger = sessionTrigger(
                mismatch = anyMismatch && mismatchDue(serverTier, now),
                owedWalk = ticketMismatch && walkSpaced && walkOwedFor == serverTier,
                foreground = foregroundEntry && isSpaced(lastRereadAtMs, now, REREAD_MIN_SPACING),
            ) ?: return
            if (trigger == TRIGGER_MISMATCH) {
                // A mismatch on a different tier restarts the back-off at one repeat.
                mismatchRepeats = if (serverTier == lastMismatchTier) mismatchRepeats + 1 else 1
                lastMismatchTier = serverTier
                lastMismatchAtMs = now
            }
            val (walk, nextOwed) =
                walkPlan(trigger, ticketMismatch, walkSpaced, serverTier, walkOwedFor)
            walkOwedFor = nextOwed
            if (walk) lastForcedWalkAtMs = now
            lastRereadAtMs = now
            // Launched in appScope so it outlives the caller. The handle lets later answers detect
            // an overlap.
            sessionReread = appScope.launch { rereadForSession(trigger, walk) }
        }
    }

    private fun mismatchDue(serverTier: Tier, now: Long): Boolean {
        if (serverTier != lastMismatchTier) return true
        // Spacing doubles with each repeat of the same tier: repeats 1→5 min, 2→10, 3→20, 4→40, 5
        // and beyond→80, clamped to 60 min.
        val doublings = (mismatchRepeats - 1).coerceIn(0, MISMATCH_MAX_DOUBLINGS)
        val spacing =
            (REREAD_MIN_SPACING * (1 shl doublings)).coerceAtMost(MISMATCH_MAX_SPACING)
        return isSpaced(lastMismatchAtMs, now, spacing)
    }

    private fun forgetMismatch() {
        lastMismatchTier = null
        lastMismatchAtMs = null
        mismatchRepeats = 0
        walkOwedFor = null
    }

    private suspend fun rereadForSession(trigger: String, walkWorkingSet: Boolean) {
        val result = try {
            reread(walk = walkWorkingSet, syncCatalogue = false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            warn("$trigger re-read threw: ${t.message}")
            null
        }
        // The working set counts as missing only when it was asked for.
        val unanswered = when {
            result == null -> listOf("everything")
            walkWorkingSet && !result.workingSet.answered() ->
                result.unanswered + "working set (${result.workingSet})"
            else -> result.unanswered
        }
        if (unanswered.isNotEmpty()) {
            warn("$trigger re-read: not re-read: ${unanswered.joinToString()}")
        }
        DiagnosticLog.log(
            if (unanswered.isEmpty()) DiagnosticLevel.INFO else DiagnosticLevel.WARNING,
            DiagnosticCategory.SUBSCRIPTION, "Entitlement re-read",
            mapOf(
                "trigger" to trigger,
                "working_set" to (if (walkWorkingSet) (result?.workingSet?.toString() ?: "") else "not asked"),
                "outcome" to (if (unanswered.isEmpty()) "ANSWERED" else "FAILED"),
            ),
        )
    }

    private suspend fun reread(
        walk: Boolean,
        syncCatalogue: Boolean,
    ): EntitlementReread = coroutineScope {
        // These two are requested before the witnesses are read, and their outcome never appears
        // in unanswered.
        whitelistQuota.requestRefresh()
        trial.requestRefresh()
        // All four refreshes run concurrently inside coroutineScope. If one throws, the others are
        // cancelled and the exception reaches the caller, so rereadForSession reports
        // "everything".
        val wsJob = async { workingSetRepository.refresh(walk) }
        val profileJob = async { authRepository.getUserProfile().isSuccess }
        val subscriptionJob = async { billingRepository.refreshSubscription() }
        // A catalogue that was not asked to sync counts as answered.
        val catalogueJob = async { !syncCatalogue || serverRepository.syncServers().isSuccess }
        val unanswered = buildList {
            if (!profileJob.await()) add("profile")
            if (!subscriptionJob.await()) add("subscription")
            if (!catalogueJob.await()) add("catalogue")
        }
        EntitlementReread(workingSet = wsJob.await(), unanswered = unanswered)
    }

    /** Tier per the held working-set ticket: premium and not yet expired. */
    private fun heldTicketTier(): Tier {
        val ticket = workingSetRepository.state.value.ticket
        // Ticket expiry is compared in epoch seconds, so 1_700_000_123_456 ms becomes
        // 1_700_000_123 s.
        val premium = ticket?.isPremium == true && !ticket.isExpiredAt(nowMillis() / MILLIS_PER_SECOND)
        return if (premium) Tier.Premium else Tier.Free
    }

    private fun witnessesDisagree(serverTier: Tier): Boolean {
        val serverPremium = serverTier is Tier.Premium
        // An isScoped account counts as not signed in, and then the billing witness is ignored
        // rather than treated as free.
        val signedIn = !authRepository.isScoped.value
        val billingPremium =
            if (signedIn) billingRepository.premiumActive.value else null
        return (authRepository.tier.value is Tier.Premium) != serverPremium ||
            (billingPremium != null && billingPremium != serverPremium)
    }

    private fun warn(message: String) {
        println("W/EntitlementRefresh: $message")
    }

    private companion object {
        /** Minimum spacing between foreground re-reads; also the base of the mismatch back-off. */
        val REREAD_MIN_SPACING = 5.minutes

        /** Ceiling of the backed-off spacing for a standing witness disagreement. */
        val MISMATCH_MAX_SPACING = 60.minutes

        /** Doublings from REREAD → REREAD·2^4 = 80 min, clamped to MISMATCH (→60 min). */
        const val MISMATCH_MAX_DOUBLINGS = 4

        /** Minimum spacing between forced working-set walks. */
        val FORCED_WALK_MIN_SPACING = 5.minutes

        const val MILLIS_PER_SECOND = 1_000L

        const val TRIGGER_MISMATCH = "session_mismatch"

        const val TRIGGER_OWED_WALK = "owed_walk"

        const val TRIGGER_FOREGROUND = "foreground"

        fun WorkingSetRefresh?.answered(): Boolean =
            this is WorkingSetRefresh.Updated || this is WorkingSetRefresh.Unchanged

        /**
         * The session chain's trigger precedence: a standing witness disagreement, then an
         * owed ticket catch-up, then the foreground cadence; `null` = nothing due.
         */
        fun sessionTrigger(mismatch: Boolean, owedWalk: Boolean, foreground: Boolean): String? =
            when {
                // Order sets precedence. A mismatch wins even when a walk is owed or a foreground
                // entry is spaced.
                mismatch -> TRIGGER_MISMATCH
                owedWalk -> TRIGGER_OWED_WALK
                foreground -> TRIGGER_FOREGROUND
                else -> null
            }

        /**
         * The chain's working-set decision: the ticket is walked only when the held ticket
         * disagrees and the trigger is not a foreground entry, and only once the walk spacing
         * has elapsed. A walk suppressed by the spacing is owed for the server tier; otherwise
         * an existing debt is kept.
         */
        fun walkPlan(
            trigger: String,
            ticketDisagrees: Boolean,
            walkSpaced: Boolean,
            serverTier: Tier,
            owedFor: Tier?,
        ): Pair<Boolean, Tier?> {
            // Foreground entries never walk and never create a debt, so an existing debt passes
            // through unchanged.
            val wantsWalk = ticketDisagrees && trigger != TRIGGER_FOREGROUND
            val walk = wantsWalk && walkSpaced
            val nextOwed = when {
                // Pay-off is checked in onSessionAnswer, which requires the same server tier and
                // an elapsed walk spacing.
                wantsWalk && !walk -> serverTier // owe the suppressed walk for later
                wantsWalk -> null                // walking now
                else -> owedFor                  // keep the IOU
            }
            return walk to nextOwed
        }

        /** A check is due when nothing has ever run, the clock moved backwards, or the spacing
         *  has elapsed since the last one. */
        fun isSpaced(lastAtMs: Long?, now: Long, spacing: Duration): Boolean {
            if (lastAtMs == null) return true
            val since = now - lastAtMs
            // A negative interval counts as spaced, so a clock set backwards cannot block re-reads
            // until it catches up.
            return since < 0 || since >= spacing.inWholeMilliseconds
        }
    }
}
