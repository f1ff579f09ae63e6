package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.network.networkJson
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class BillingRepository(
    private val pendingStore: PendingPurchaseStore,
    private val authRepository: AuthRepository,
) {
    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)

    private val activationNoticePending = AtomicBoolean(false)

    private val accountEpoch = AtomicInteger(0)
    private val accountLock = Mutex()

    /**
     * The epoch is checked under the lock before clearing, so a purchase from a previous account
     * never wipes the current account's pending record.
     */
    private suspend fun finalizeActivation(epoch: Int) {
        val stillOurs = accountLock.withLock {
            (accountEpoch.get() == epoch).also { if (it) pendingStore.clear() }
        }
        if (!stillOurs) return
        // The profile refresh suspends outside the lock. The account may change meanwhile, so the
        // epoch is checked again before signalling activation.
        authRepository.getUserProfile()
        accountLock.withLock {
            if (accountEpoch.get() == epoch) {
                activationNoticePending.set(true)
                _purchaseState.value = PurchaseState.Activated
            }
        }
    }

    private fun newPendingPurchase(
        planId: String,
        contact: String?,
        baselinePremiumUntil: Long?,
        provider: String?,
        method: String?,
    ): PendingPurchase =
        PendingPurchase(
            planId = planId,
            idempotencyKey = Uuid.random().toString(),
            contact = contact,
            createdAtEpochSeconds = Clock.System.now().epochSeconds,
            baselinePremiumUntil = baselinePremiumUntil,
            provider = provider,
            paymentMethod = method,
        )

    private fun PendingPurchase.issuedWith(
        outcome: CheckoutOutcome,
    ): PendingPurchase {
        val newLink = outcome.paymentUrl.takeIf { it.isNotBlank() }
        return copy(
            invoiceId = outcome.invoiceId.takeIf { it.isNotBlank() },
            paymentUrl = newLink,
            issuedAtEpochSeconds =
                if (outcome.newInvoice) {
                    // Only a freshly issued invoice restarts the clock. A reused one keeps its
                    // first issue time, or falls back to the creation time.
                    Clock.System.now().epochSeconds
                } else {
                    issuedAtEpochSeconds ?: createdAtEpochSeconds
                },
        )
    }

    /**
     * A link that was never issued is never treated as dead. Example: issued at 1000 and now 5000
     * gives an age of 4000 seconds, which is dead only if that exceeds the resume window.
     */
    private fun PendingPurchase.linkIsDeadForGood(): Boolean {
        val issuedAt = issuedAtEpochSeconds ?: return false
        val age = Clock.System.now().epochSeconds - issuedAt
        return reachedGateway &&
            !linkIsShortLived &&
            age > resumeWindow(this).inWholeSeconds
    }

    private fun PendingPurchase.sentAs(
        option: PaymentOption,
    ): Boolean =
        provider == option.providerWire &&
            paymentMethod == option.methodWire

    private val PendingPurchase.carriesSelection: Boolean
        get() = provider != null || paymentMethod != null

    private fun AppError.Billing.isOptionRefusal(): Boolean =
        this == AppError.Billing.ProviderUnavailable ||
            this == AppError.Billing.PaymentMethodUnavailable

    private fun normalizePlans(data: JsonElement): List<BillingPlan> {
        // The plans may arrive as a bare array or under a "plans" key. Any other shape yields an
        // empty list.
        val array =
            when (data) {
                is JsonArray -> data
                is JsonObject -> data["plans"] as? JsonArray
                else -> null
            } ?: return emptyList()

        // Entries that fail to decode are skipped; free plans are dropped.
        return array.mapNotNull { element ->
            runCatching {
                networkJson.decodeFromJsonElement<BillingPlanDto>(
                    element,
                )
            }.getOrNull()?.toDomain()
        }.filter { it.price.amountMinor > 0L }
    }

    /** Trims the contact; a blank contact becomes null so the field is never sent empty. */
    private fun String?.normalizedContact(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        val BASELINE_MAX_AGE = 7.days

        val UNAVAILABLE_MARK_TTL = 10.minutes

        val MARK_RECHECK_INTERVAL = 5.minutes
    }

    private data class Submission(
        val pending: PendingPurchase,
        val result: Result<*>,
    )
}
