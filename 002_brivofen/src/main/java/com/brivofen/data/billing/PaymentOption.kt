package com.brivofen.data.billing

/**
 * A payment method the purchase sheet offers.
 *
 * This is an app-side enum, separate from [PaymentProvider] and
 * [PaymentMethod]: those are what gets sent on the wire, this is what the
 * customer picks.
 */
enum class PaymentOption(
    /** Null when the option leaves the provider to the server. */
    val provider: PaymentProvider?,
    val method: PaymentMethod?,
) {
    SBP(provider = PaymentProvider.PLATEGA, method = PaymentMethod.SBP),
    WATA(provider = null, method = null),
    CRYPTO(provider = PaymentProvider.PLATEGA, method = PaymentMethod.CRYPTO),
    ;

    /** Whether this option pins a provider or rail at all. */
    val sendsSelection: Boolean get() = provider != null || method != null

    /**
     * fromWire compares these pairs, so each option's pair must stay unique. WATA is the only
     * option that matches (null, null).
     */
    val providerWire: String? get() = provider?.wire
    val methodWire: String? get() = method?.wire

    /**
     * What to offer next when this method is refused, or null where there is
     * none.
     */
    val refusalFallback: PaymentOption?
        get() = when (this) {
            // The fallback chain stops after one step, since WATA itself has no fallback.
            SBP -> WATA
            WATA, CRYPTO -> null
        }

    /**
     * The fee this option charges on top of the plan price, payer-side, as a
     * whole percent - or null when the client has no number to show.
     */
    val payerFeePercent: Int?
        get() = when (this) {
            SBP -> PLATEGA_SBP_PAYER_FEE_PERCENT
            WATA -> 0
            CRYPTO -> null
        }

    /**
     * What this method will charge the payer for the plan [priceMinor] in
     * [currency], in that currency's minor units - or null when no fee is
     * known on the client.
     */
    fun payerChargeMinor(priceMinor: Long, currency: String): Long? {
        // CRYPTO has no known fee, so there is no charge to show.
        val percent = payerFeePercent ?: return null
        // Negative prices count as zero, which keeps ceilDiv within its valid range.
        val plan = priceMinor.coerceAtLeast(0L)
        // The fee is rounded up to the next minor unit. Example: SBP on 29900 RUB is 29900 +
        // ceil(239200 / 100) = 32292, and line 92 then gives 32300.
        val charged = plan + (plan * percent).ceilDiv(PERCENT_BASE)
        // A nonzero fee on a RUB price is rounded up to the whole ruble.
        return if (percent > 0 && currency.equals(RUB_CURRENCY, ignoreCase = true)) {
            charged.ceilDiv(RUB_MINOR_PER_MAJOR) * RUB_MINOR_PER_MAJOR
        } else {
            charged
        }
    }

    companion object {
        /**
         * The option a pending purchase was created with, matched on its wire
         * fields; null when no option matches.
         */
        fun fromWire(provider: String?, method: String?): PaymentOption? =
            entries.firstOrNull { it.providerWire == provider && it.methodWire == method }
    }
}
