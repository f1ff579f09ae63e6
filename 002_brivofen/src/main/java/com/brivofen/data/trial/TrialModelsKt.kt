package com.brivofen.data.trial

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionOrigin
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private const val MAX_HOURS_SHOWN = 23

private const val WIRE_STATUS_ACTIVE = "active"

private const val WIRE_STATUS_ENDED = "ended"

private const val WIRE_STATUS_CONVERTED = "converted"

private const val WIRE_REASON_TRIAL_ACTIVE = "trial_active"

private const val WIRE_REASON_ALREADY_USED = "already_used"

private const val WIRE_REASON_DISABLED = "disabled"

private const val WIRE_REASON_HAS_SUBSCRIPTION = "has_subscription"

private const val WIRE_REASON_DEVICE_USED = "device_used"

/**
 * Time left until [endsAt]: whole hours (rounded up) up to [MAX_HOURS_SHOWN], days (rounded up)
 * beyond that, or over once the end has passed.
 */
public fun trialTimeLeft(endsAt: Instant, now: Instant): TrialTimeLeft {
    val left = endsAt - now
    // A zero or negative remainder is over, which also keeps the ceiling below from ever reporting
    // zero hours.
    if (!left.isPositive()) return TrialTimeLeft.Over
    // 50 minutes left shows as 1 hour; 23 h 1 min rounds up to 24, which exceeds the cap and falls
    // through to days.
    val hours = left.ceilIn(1.toDuration(DurationUnit.HOURS))
    return if (hours <= MAX_HOURS_SHOWN) {
        TrialTimeLeft.Hours(hours)
    } else {
        // 30 hours left is 2 days; 24 hours exactly is 1 day.
        TrialTimeLeft.Days(left.ceilIn(1.toDuration(DurationUnit.DAYS)))
    }
}

/**
 * The live trial's end, or null when none can be running. Prefers the subscription row's period
 * end and falls back to the lifecycle record.
 */
public fun runningTrialEnd(
    subscription: BillingSubscription?,
    record: TrialRecord?,
    now: Instant,
): Instant? {
    // A row that can't be a backend trial rules out a running trial, whatever the record says.
    if (subscription != null && !subscription.mayBeRunningTrial) return null

    val fromRow = subscription
        ?.takeIf {
            // A trial row without a positive period end gives no end, so the record can still
            // supply one.
            it.origin == SubscriptionOrigin.TRIAL &&
                it.isPremiumActive &&
                it.currentPeriodEndEpochSeconds > 0
        }
        ?.let { Instant.fromEpochSeconds(it.currentPeriodEndEpochSeconds) }
    val fromRecord = record?.takeIf { it.status == TrialStatus.ACTIVE }?.endsAt

    // The record is consulted only when the row yields nothing; an end at or before now means no
    // running trial.
    return (fromRow ?: fromRecord)?.takeIf { it > now }
}

/**
 * A row that may be backend trial, as far as the client can tell: not store-billed, and either
 * not premium or premium through a trial.
 */
private val BillingSubscription.mayBeRunningTrial: Boolean
    get() = store == null && (!isPremiumActive || origin == SubscriptionOrigin.TRIAL)

/** Maps the wire state to the domain offer; unrecognised reasons become [TrialIneligibility.UNKNOWN]. */
public fun TrialStateDto.toDomain(): TrialOffer =
    TrialOffer(
        enabled = enabled,
        days = days.coerceAtLeast(0),
        eligible = eligible,
        ineligibility = if (eligible) {
            null
        } else {
            // Trimmed and lowercased, so " Already_Used " still maps to ALREADY_USED; a null
            // reason becomes UNKNOWN.
            when (ineligibleReason?.trim()?.lowercase()) {
                WIRE_REASON_TRIAL_ACTIVE -> TrialIneligibility.TRIAL_ACTIVE
                WIRE_REASON_ALREADY_USED -> TrialIneligibility.ALREADY_USED
                WIRE_REASON_DISABLED -> TrialIneligibility.DISABLED
                WIRE_REASON_HAS_SUBSCRIPTION -> TrialIneligibility.HAS_SUBSCRIPTION
                WIRE_REASON_DEVICE_USED -> TrialIneligibility.DEVICE_USED
                else -> TrialIneligibility.UNKNOWN
            }
        },
        record = trial?.toDomain(),
    )

private fun TrialRecordDto.toDomain(): TrialRecord? {
    // An unreadable start or end drops the whole record, whereas an unreadable convertedAt only
    // becomes null.
    val started = parseInstant(startedAt) ?: return null
    val ends = parseInstant(endsAt) ?: return null
    val domainStatus = when (status.trim().lowercase()) {
        WIRE_STATUS_ACTIVE -> TrialStatus.ACTIVE
        WIRE_STATUS_CONVERTED -> TrialStatus.CONVERTED
        WIRE_STATUS_ENDED -> TrialStatus.ENDED
        else -> TrialStatus.UNKNOWN
    }
    return TrialRecord(
        status = domainStatus,
        startedAt = started,
        endsAt = ends,
        convertedAt = convertedAt?.let(::parseInstant),
    )
}

/**
 * A malformed timestamp yields null instead of throwing.
 */
private fun parseInstant(raw: String): Instant? = runCatching { Instant.parse(raw.trim()) }.getOrNull()

/** Ceiling of this duration in [unit] — 1.3 d is two days, 50 min is one hour. */
private fun Duration.ceilIn(unit: Duration): Int {
    val unitMillis = unit.inWholeMilliseconds
    // Integer ceiling: 90 minutes in hours is (5,400,000 + 3,599,999) / 3,600,000 = 2.
    return ((inWholeMilliseconds + unitMillis - 1) / unitMillis).toInt()
}
