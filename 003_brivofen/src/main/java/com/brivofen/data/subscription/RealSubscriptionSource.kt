/*
 * Derives Premium entitlement from the auth tier, the billing state and a working-set ticket, and
 * exposes three StateFlows built from them. Each flow recomputes through combine whenever an input
 * emits. Each is started eagerly in the given scope, so it stays active as long as that scope
 * does. Initial values are computed right away from the inputs' current values, so readers get an
 * answer before the first combined emission.
 */
package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.workingset.EntitlementTicket
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Real [SubscriptionSource] that merges [AuthRepository.tier],
 * [BillingRepository.premiumActive] and the working-set entitlement ticket
 * into a single tier.
 */
class RealSubscriptionSource(
    authRepository: AuthRepository,
    billingRepository: BillingRepository,
    workingSetTicket: StateFlow<EntitlementTicket?>,
    scope: CoroutineScope,
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) : SubscriptionSource {
    // Ticket expiry is checked again only when one of the three inputs emits, because the clock is
    // not itself a flow input.
    override val tier: StateFlow<Tier> =
        combine(authRepository.tier, billingRepository.premiumActive, workingSetTicket) { authTier, billingActive, ticket ->
            merge(authTier, billingActive, ticket)
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = merge(authRepository.tier.value, billingRepository.premiumActive.value, workingSetTicket.value),
        )

    // Any non-null billing answer counts as confirmation, even false; for example, unconfirmed
    // auth with billing false still gives true.
    override val tierConfirmed: StateFlow<Boolean> =
        combine(authRepository.tierConfirmed, billingRepository.premiumActive) { authConfirmed, billing ->
            authConfirmed || billing != null
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = authRepository.tierConfirmed.value || billingRepository.premiumActive.value != null,
        )

    // distinctUntilChanged stops repeated Premium answers from resetting the mark, so the mark
    // shows when Premium started; a drop to non-Premium sets it to null, and a later return gets a
    // new mark.
    override val premiumConfirmedSince: StateFlow<TimeSource.Monotonic.ValueTimeMark?> =
        combine(authRepository.tier, billingRepository.premiumActive) { authTier, billingActive ->
            answeredPremium(authTier, billingActive)
        }
            .distinctUntilChanged()
            .map { premium -> if (premium) TimeSource.Monotonic.markNow() else null }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = if (answeredPremium(authRepository.tier.value, billingRepository.premiumActive.value)) TimeSource.Monotonic.markNow() else null,
            )

    /**
     * True when either the auth tier or billing answers Premium.
     */
    private fun answeredPremium(
        authTier: Tier,
        billingPremiumActive: Boolean?,
    ): Boolean = authTier is Tier.Premium || billingPremiumActive == true

    /**
     * Premium when the auth tier, active billing, or a Premium ticket that has
     * not expired says so; Free otherwise.
     */
    internal fun merge(
        authTier: Tier,
        billingPremiumActive: Boolean?,
        ticket: EntitlementTicket?,
    ): Tier {
        // A null ticket gives false; otherwise the ticket must be Premium and not expired at the
        // injected clock's current epoch seconds.
        val ticketSaysPremium = ticket?.isPremium == true && !ticket.isExpiredAt(nowEpochSeconds())
        // Any single source is enough: auth Free, billing null and an unexpired Premium ticket
        // still give Premium.
        return if (authTier is Tier.Premium || billingPremiumActive == true || ticketSaysPremium) Tier.Premium else Tier.Free
    }
}
