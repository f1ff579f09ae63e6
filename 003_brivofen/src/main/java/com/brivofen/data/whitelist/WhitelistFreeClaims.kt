/*
 * Finds the epoch second at which the next UTC calendar month begins, using only integer
 * arithmetic: seconds become a day count, then a year and month, which is advanced by one and
 * converted back.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.util.logWarning
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val KEY_CONSENT = "whitelist_free_consent_v1"
private const val CONSENT_VALUE = "accepted"
private const val KEY_LOW_PROMPT_MONTH = "whitelist_free_low_prompt_month_v1"
private const val DEFAULT_UNAVAILABLE_RETRY_AFTER_SECONDS = 60L

/** Start of the next UTC calendar month, in epoch seconds (pure civil-date arithmetic). */
internal fun nextUtcMonthStart(epochSeconds: Long): Long {
    // floorDiv keeps pre-1970 input right: -1 falls on day -1 in December 1969, so the result is
    // 0.
    val days = Math.floorDiv(epochSeconds, 86_400L)
    val z = days + 719_468L
    val era = Math.floorDiv(z, 146_097L)
    val doe = z - era * 146_097L
    val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
    val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
    val mp = (5L * doy + 2L) / 153L
    val month = if (mp < 10L) mp + 3L else mp - 9L
    val year = yoe + era * 400L + if (month <= 2L) 1L else 0L
    // December (12) wraps to 1 and bumps the year; any other month just adds one.
    val nextMonth = month % 12L + 1L
    val nextYear = if (nextMonth == 1L) year + 1L else year
    // Convert the first day of [nextYear, nextMonth] back to days since the epoch,
    // using a March-anchored year so the leap day falls at the end.
    val mpNext = if (nextMonth > 2L) nextMonth - 3L else nextMonth + 9L
    val yearNext = nextYear - if (nextMonth <= 2L) 1L else 0L
    val eraNext = Math.floorDiv(yearNext, 400L)
    val yoeNext = yearNext - eraNext * 400L
    val doyNext = (153L * mpNext + 2L) / 5L
    val doeNext = yoeNext * 365L + yoeNext / 4L - yoeNext / 100L + doyNext
    val unixDays = eraNext * 146_097L + doeNext - 719_468L
    // Time of day is dropped, so an exact month start still yields the following month; input 0
    // traces to month 1, year 1970, unixDays 31, returning 2,678,400.
    return unixDays * 86_400L
}

/*
 * Claims a free whitelist grant from the back-end and keeps the small amount of client state
 * around it: a refusal cooldown held in a state flow, and the member's consent and the month of
 * the last low-allowance notice kept in the preferences store. A claim runs under a mutex and goes
 * through several steps: a login check, then a quota epoch snapshot, then the device signals, then
 * the API call, which [read] turns into a ClaimAnswer. The verdict then updates the quota, the
 * cooldown or the entitlement, and the working set is refreshed after it. Cancellation is always
 * rethrown, while other storage and signal failures are logged and swallowed.
 */
/**
 * The free whitelist grant, claimed by the app on the member's say-so.
 *
 * The back-end decides who earns one; the app records the member's consent, asks for the
 * claim and backs off for as long as a refusal says it should.
 */
class WhitelistFreeClaims(
    private val api: WhitelistFreeClaimApi,
    private val signals: WhitelistFreeDeviceSignals,
    private val preferencesStore: PreferencesStore,
    private val whitelistQuota: WhitelistQuotaRepository,
    private val workingSetRepository: WorkingSetRepository,
    private val isLoggedIn: StateFlow<Boolean>,
    /**
     * Re-reads the member's entitlement; called when the back-end answers that the free grant
     * does not apply to this account.
     */
    private val rereadEntitlement: suspend () -> Unit,
) {
    // Only one claim runs at a time.
    private val gate = Mutex()

    /**
     * Set by [noteRefusal]: the epoch second until which a new claim should not be attempted,
     * or null when nothing holds it back.
     */
    private val _refusedUntil = MutableStateFlow<Long?>(null)
    /**
     * Read-only view of the cooldown. Long.MAX_VALUE means the refusal has no expiry, and null
     * means no refusal is in force.
     */
    val refusedUntil: StateFlow<Long?> = _refusedUntil.asStateFlow()

    /**
     * Records a refusal so that no claim is repeated until it expires. A device-used refusal
     * lasts until its reset time, or the next UTC month start when none is given or it has
     * already passed; an unavailable refusal lasts for the given retry delay, or indefinitely
     * without one. Other errors are ignored.
     */
    fun noteRefusal(error: AppError, retryAfterSeconds: Long? = null) {
        // All cooldown values are compared in epoch seconds.
        val now = Clock.System.now().epochSeconds
        // For example, a device-used refusal whose reset time is already in the past falls through
        // takeIf to the value from nextUtcMonthStart(now).
        val until = when (error) {
            is AppError.Vpn.WhitelistFreeDeviceUsed ->
                error.resetsAtEpochSeconds?.takeIf { it > now } ?: nextUtcMonthStart(now)

            is AppError.Vpn.WhitelistFreeUnavailable ->
                // The delay is clamped so that the sum cannot overflow.
                if (retryAfterSeconds != null) {
                    // With now = 1000, a delay of -5 is clamped to 0, giving 1000. A delay near
                    // Long.MAX_VALUE is clamped to Long.MAX_VALUE - 1000, so the sum lands exactly
                    // on Long.MAX_VALUE instead of wrapping negative.
                    now + retryAfterSeconds.coerceIn(0, Long.MAX_VALUE - now)
                } else {
                    // Long.MAX_VALUE is never reached by any clock, so this refusal lasts until a
                    // successful claim clears it.
                    Long.MAX_VALUE
                }

            else -> return
        }
        // A later refusal never shortens one already in force.
        _refusedUntil.update { current -> maxOf(current ?: 0L, until) }
    }

    /** Whether the current quota snapshot says a free claim is needed now. */
    fun claimNeeded(): Boolean =
        whitelistQuota.state.value?.freeClaimNeededAt(Clock.System.now().epochSeconds) ?: false

    /** The free allowance's size in bytes, with a fallback while no quota is known. */
    fun allowanceBytes(): Long = whitelistQuota.state.value?.freeAllowance?.limitBytes
        ?: 100_000_000L

    /** Has the member already consented to the free grant's terms? */
    suspend fun hasConsent(): Boolean = runCatching {
        // Only the exact accepted value counts as consent. If the read fails, it is logged and
        // treated as no consent.
        preferencesStore.getString(CONSENT_KEY) == CONSENT_ACCEPTED
    }.onFailure { if (it is CancellationException) throw it }
        .onFailure { warn("reading the consent failed", it) }.getOrDefault(false)

    /** Records the member's consent. */
    suspend fun recordConsent() {
        // A failed write is only logged, so the caller cannot tell. A later hasConsent may then
        // still return false.
        runCatching { preferencesStore.putString(CONSENT_KEY, CONSENT_ACCEPTED) }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { warn("writing the consent failed", it) }
    }

    /**
     * Whether the "you're almost out" notice has *not* been shown yet this [monthKey] — and if
     * it hasn't, records that it now will be.
     */
    suspend fun takeLowAllowancePrompt(monthKey: Long): Boolean {
        // The month key is stored as its decimal string, and equality on that string decides
        // whether the notice was already shown.
        val monthLabel = monthKey.toString()
        // If the read fails, the notice counts as not yet shown, so it may appear twice in a month
        // rather than never.
        val alreadyShown = runCatching {
            preferencesStore.getString(LOW_PROMPT_MONTH_KEY) == monthLabel
        }.onFailure { if (it is CancellationException) throw it }
            .onFailure { warn("reading the low-allowance prompt's month failed", it) }
            .getOrDefault(false)
        if (alreadyShown) return false
        // The result is true even when this write fails. In that case the next call for the same
        // month will return true again.
        runCatching { preferencesStore.putString(LOW_PROMPT_MONTH_KEY, monthLabel) }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { warn("writing the low-allowance prompt's month failed", it) }
        return true
    }

    /**
     * Asks the back-end for the free grant and returns its verdict. On success the quota
     * snapshot from the answer is adopted, or the quota is refreshed when that is not possible;
     * the working set is refreshed afterwards in every case.
     */
    suspend fun claim(): WhitelistFreeClaimResult = gate.withLock {
        // A logged-out member gets Unauthorized without any request. Nothing is recorded and the
        // working set is not refreshed.
        if (!isLoggedIn.value) {
            return@withLock WhitelistFreeClaimResult.Failed(AppError.Auth.Unauthorized)
        }
        // Taken before the request so the answer's snapshot can be checked against it.
        val epoch = whitelistQuota.currentEpoch()
        // If the signals cannot be read, an empty request is sent instead of abandoning the claim.
        val request = runCatching { signals.claimRequest() }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { warn("reading the device signals failed", it) }
            .getOrElse { WhitelistFreeClaimRequest() }
        // Any exception from the call or from [read] becomes Failed with no snapshot, except
        // cancellation, which propagates.
        val answer = runCatching { read(api.claim(request)) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse {
                ClaimAnswer(
                    result = WhitelistFreeClaimResult.Failed(ErrorMapper.fromException(it)),
                    quota = null,
                )
            }
        when (val result = answer.result) {
            WhitelistFreeClaimResult.Claimed -> {
                // A granted claim lifts any cooldown, including an indefinite one.
                _refusedUntil.value = null
                // adoptAnswer receives the epoch taken before the request. If it returns false or
                // the answer carried no snapshot, the quota is fetched instead.
                val adopted = answer.quota?.let { whitelistQuota.adoptAnswer(it, epoch) } ?: false
                if (!adopted) {
                    // No usable snapshot in the answer: fetch the quota instead.
                    whitelistQuota.refresh()
                }
            }

            is WhitelistFreeClaimResult.Refused -> {
                // "Not applicable" means the app's view of the entitlement is out of date, so it
                // is re-read rather than noted as a refusal.
                if (result.error == AppError.Vpn.WhitelistFreeNotApplicable) {
                    runCatching { rereadEntitlement() }
                        .onFailure { if (it is CancellationException) throw it }
                        .onFailure { warn("the entitlement re-read failed", it) }
                } else {
                    // Device-used and unavailable refusals set the cooldown through [noteRefusal],
                    // together with any parsed retry delay.
                    noteRefusal(result.error, result.retryAfterSeconds)
                }
            }

            is WhitelistFreeClaimResult.Failed -> {
                // Nothing to record.
            }
        }
        // This runs after every outcome that got past the login check, including Failed.
        workingSetRepository.refresh(true, true)
        println("I/WhitelistFree: claim \u2192 ${answer.result.label()}")
        return@withLock answer.result
    }

    /**
     * Turns the claim response into a verdict. On success a body that cannot be read only
     * leaves the snapshot out; the claim still counts as granted.
     */
    private suspend fun read(response: HttpResponse): ClaimAnswer {
        if (!response.status.isSuccess()) {
            // The raw header goes to the error mapper and is parsed again below for the retry
            // delay.
            val retryAfter = response.headers["Retry-After"]
            val error = ErrorMapper.fromApiResponse(
                response.status.value,
                response.bodyAsText(),
                retryAfter,
            )
            // A header of " 30 " gives 30 and "abc" gives 60. With no header the delay is null,
            // which noteRefusal treats as indefinite. Validation.Invalid also becomes an
            // unavailable refusal with no delay, so it blocks claims indefinitely too.
            val result = when (error) {
                is AppError.Vpn.WhitelistFreeDeviceUsed ->
                    WhitelistFreeClaimResult.Refused(error)

                is AppError.Vpn.WhitelistFreeNotApplicable ->
                    WhitelistFreeClaimResult.Refused(error)

                is AppError.Vpn.WhitelistFreeUnavailable ->
                    // An unparsable Retry-After falls back to 60 seconds.
                    WhitelistFreeClaimResult.Refused(error, retryAfter?.let { it.trim().toLongOrNull() ?: DEFAULT_UNAVAILABLE_RETRY_AFTER_SECONDS })

                is AppError.Validation.Invalid ->
                    WhitelistFreeClaimResult.Refused(AppError.Vpn.WhitelistFreeUnavailable)

                else -> WhitelistFreeClaimResult.Failed(error)
            }
            // Error answers never carry a snapshot.
            return ClaimAnswer(result, quota = null)
        }

        // A body that fails to parse or has null data leaves the quota null. The result is still
        // Claimed, so claim() falls back to refreshing the quota.
        val quota = runCatching { response.body<WhitelistQuotaResponse>().data?.toDomain() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        return ClaimAnswer(WhitelistFreeClaimResult.Claimed, quota)
    }

    /** What the back-end said plus, if the answer carried one, the new snapshot from it. */
    private class ClaimAnswer(
        val result: WhitelistFreeClaimResult,
        val quota: WhitelistQuota?,
    )

    /**
     * The label is used only in the log line. Refused shows just the error code, while Failed
     * wraps it.
     */
    private fun WhitelistFreeClaimResult.label() = when (this) {
        WhitelistFreeClaimResult.Claimed -> "claimed"
        is WhitelistFreeClaimResult.Refused -> error.code
        is WhitelistFreeClaimResult.Failed -> "failed (${error.code})"
    }

    /**
     * All warnings share one tag so this class's log output can be filtered together.
     */
    private fun warn(message: String, error: Throwable) = logWarning(TAG, message, error)

    private companion object {
        private const val TAG = "WhitelistFree"

        // These keys address stored preferences, so renaming one would lose the consent or the
        // prompt month already saved under it.
        const val CONSENT_KEY = "whitelist_free_consent_v1"
        const val CONSENT_ACCEPTED = "accepted"
        const val LOW_PROMPT_MONTH_KEY = "whitelist_free_low_prompt_month_v1"
    }
}
