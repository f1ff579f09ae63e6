package com.brivofen.data.push

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.EntitlementReread
import com.brivofen.data.workingset.WorkingSetRefresh
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the local entitlement cache current in response to a silent push or to the provider
 * reporting that the VPN configuration dropped.
 *
 * [handle] and [resync] both run the same re-read and funnel it through [outcomeOf], so what
 * counts as a usable re-read is decided in one place.
 *
 * Dedup is durable: a `nid` is remembered in [PushSeenStore] once it has been re-read without
 * failure, so a redelivery of the same `nid` is ignored.
 *
 * If there is no live session the re-read is skipped without marking the `nid` seen.
 *
 * Every outcome is recorded in the diagnostic log by [awaitWithin].
 */
class SilentPushHandler(
  private val authRepository: AuthRepository,
  private val entitlementRefresh: EntitlementRefresh,
  private val seenStore: PushSeenStore,
  private val appScope: CoroutineScope,
) {

  /**
   * Handles a push.
   *
   * Non-silent payloads, pushes without a live session and already-seen `nid`s are IGNORED;
   * everything else is re-read and, unless the re-read failed, marked seen.
   */
  suspend fun handle(
    payload: PushPayload,
    budget: Duration,
  ): SilentPushOutcome = awaitWithin(budget, TRIGGER_PUSH) {
    when {
      !payload.isSilent -> SilentPushOutcome.IGNORED

      // The nid stays unseen so the same delivery can still be handled once a session exists.
      !hasLiveSession() -> SilentPushOutcome.IGNORED

      // Only reached for a silent push with a live session, so the seen store is never consulted
      // otherwise.
      seenStore.hasSeen(payload.nid) -> SilentPushOutcome.IGNORED

      else -> rereadAll().also { outcome ->
        // A failed re-read leaves the nid unseen so a redelivery can try again.
        if (outcome != SilentPushOutcome.FAILED) seenStore.markSeen(payload.nid)
      }
    }
  }

  /**
   * The provider dropped the VPN configuration: re-reads the entitlements if a session is live.
   */
  suspend fun resync(budget: Duration): SilentPushOutcome =
    awaitWithin(budget, TRIGGER_DROPPED) {
      // There is no nid here, so every resync with a live session re-reads, with no dedup.
      if (!hasLiveSession()) SilentPushOutcome.IGNORED else rereadAll()
    }

  /**
   * Runs [work] within [budget] and records its outcome under [trigger].
   *
   * A throwing [work] counts as FAILED; cancellation is passed on. Running out of the budget
   * returns FAILED to the caller.
   */
  private suspend fun awaitWithin(
    budget: Duration,
    trigger: String,
    work: suspend () -> SilentPushOutcome,
  ): SilentPushOutcome {
    // Started in appScope so the work is not tied to the caller's scope and can finish (and
    // record its outcome) even after the budget has run out.
    val running: Deferred<SilentPushOutcome> = appScope.async {
      val result = try {
        Result.success(work())
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Result.failure(e)
      }
      // Both paths are recorded: a thrown failure is logged and then recorded as FAILED, and a
      // returned outcome is recorded as it is.
      result
        .onFailure { failure -> warn("re-read threw: ${failure.message}") }
        .getOrElse { SilentPushOutcome.FAILED }
        .also { record(trigger, it) }
    }

    // The timeout cancels only this await, never `running`, so the caller can get FAILED while the
    // work still completes, records its own outcome and, for a push, marks the nid seen.
    val outcome = withTimeoutOrNull(budget) { running.await() } ?: SilentPushOutcome.FAILED
    return outcome
  }

  private suspend fun hasLiveSession(): Boolean {
    // Give the token cache a bounded chance to become ready before reading the login state.
    withTimeoutOrNull(SESSION_READY_TIMEOUT) {
      // The timeout result is ignored, so if the cache is not ready after SESSION_READY_TIMEOUT
      // the login state is read anyway.
      authRepository.isTokenCacheReady.first { ready -> ready }
    }
    return authRepository.isLoggedIn.value
  }

  private suspend fun rereadAll(): SilentPushOutcome =
    outcomeOf(entitlementRefresh.rereadAll())

  /**
   * Maps a re-read to an outcome.
   *
   * [EntitlementReread.unanswered] lists what was not re-read; the working set counts as answered
   * only if its refresh was Updated or Unchanged. Anything missing makes the outcome FAILED and is
   * logged.
   */
  private fun outcomeOf(reread: EntitlementReread): SilentPushOutcome {
    val walk = reread.workingSet
    val walkAnswered = walk is WorkingSetRefresh.Updated || walk is WorkingSetRefresh.Unchanged
    // With unanswered ["a"] and a working set that is neither Updated nor Unchanged, missing holds
    // two entries and the outcome is FAILED.
    val missing = when {
      walkAnswered -> reread.unanswered
      else -> reread.unanswered + "working set ($walk)"
    }
    if (missing.isNotEmpty()) {
      warn("not re-read: ${missing.joinToString()}")
      return SilentPushOutcome.FAILED
    }
    // Only Updated or Unchanged can reach this point, so else means Unchanged.
    return when (walk) {
      is WorkingSetRefresh.Updated -> SilentPushOutcome.UPDATED
      else -> SilentPushOutcome.UNCHANGED
    }
  }

  /** See [awaitWithin]. */
  private fun record(trigger: String, outcome: SilentPushOutcome) {
    DiagnosticLog.log(
      if (outcome == SilentPushOutcome.FAILED) DiagnosticLevel.WARNING else DiagnosticLevel.INFO,
      DiagnosticCategory.SUBSCRIPTION,
      "Silent entitlement push",
      mapOf("trigger" to trigger, "outcome" to outcome.name),
    )
  }

  private fun warn(message: String) {
    println("W/SilentPushHandler: $message")
  }

  private companion object {
    const val TRIGGER_PUSH: String = "push"

    const val TRIGGER_DROPPED: String = "provider_dropped"

    /** How long [hasLiveSession] waits for the token cache to become ready. */
    val SESSION_READY_TIMEOUT: Duration = 5.seconds
  }
}
