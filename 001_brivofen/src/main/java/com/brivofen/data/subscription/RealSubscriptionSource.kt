package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.workingset.EntitlementTicket
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Time comes from nowEpochSeconds, so ticket expiry can be checked against a supplied clock
 * instead of system time.
 */
class RealSubscriptionSource(
    authRepository: AuthRepository,
    billingRepository: BillingRepository,
    workingSetTicket: StateFlow<EntitlementTicket?>,
    scope: CoroutineScope,
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) : SubscriptionSource {

    // Seeded with a synchronous merge so tier.value is meaningful before combine emits anything.
    override val tier: StateFlow<Tier> =
        combine(
            authRepository.tier,
            billingRepository.premiumActive,
            workingSetTicket,
            ::merge,
        ).stateIn(
            scope = scope,
            // Hot, eagerly computed; starts from the merge of the three flows' current values.
            started = SharingStarted.Eagerly,
            initialValue = merge(
                authRepository.tier.value,
                billingRepository.premiumActive.value,
                workingSetTicket.value,
            ),
        )

    /** Confirmed once either read actually answered — see the interface kdoc. */
    override val tierConfirmed: StateFlow<Boolean> =
        combine(authRepository.tierConfirmed, billingRepository.premiumActive) { authAnswered, billing ->
            authAnswered || billing != null
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = authRepository.tierConfirmed.value || billingRepository.premiumActive.value != null,
        )

    /**
     * Premium if **any** of the three signals says so, so a successful read from one source is
     * never overruled by a merely absent or failed read from another:
     *
     *  - [authTier] is `Premium`.
     *  - [billingPremiumActive] is `true`; `false` and `null` both keep it free.
     *  - [ticket] claims premium and is not expired at the current time; an expired ticket is
     *    treated as absent.
     */
    internal fun merge(authTier: Tier, billingPremiumActive: Boolean?, ticket: EntitlementTicket?): Tier {
        // Expiry is judged only when a source flow emits, so an expired ticket stays Premium until
        // the next emission recomputes.
        val ticketSaysPremium = ticket != null && ticket.isPremium && !ticket.isExpiredAt(nowEpochSeconds())
        // Billing is a nullable Boolean compared to true, so an unknown (null) billing read counts
        // as not premium.
        return if (authTier is Tier.Premium || billingPremiumActive == true || ticketSaysPremium) {
            Tier.Premium
        } else {
            // Reached when no source grants premium, including the all-unknown startup state.
            Tier.Free
        }
    }
}
