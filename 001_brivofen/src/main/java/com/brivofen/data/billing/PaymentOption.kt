package com.brivofen.data.billing

/**
 * One payment a buyer can pick, as its backend selection — `(provider, methodCode)`.
 *
 * [SBP] and [CRYPTO] are Platega selections, while [WATA] carries NO selection at all.
 */
enum class PaymentOption(
    /** Null = nothing is sent. */
    val provider: PaymentProvider?,
    val method: PaymentMethod?,
) {
    /** Faster Payments through Platega. */
    SBP(PaymentProvider.PLATEGA, PaymentMethod.SBP),

    /** Sends no selection at all. */
    WATA(null, null),

    /** Crypto through Platega. */
    CRYPTO(PaymentProvider.PLATEGA, PaymentMethod.CRYPTO);

    /** Whether choosing this must SEND a selection. [WATA] sends nothing. */
    val sendsSelection: Boolean get() = provider != null || method != null

    val providerWire: String? get() = provider?.wire
    val methodWire: String? get() = method?.wire

    /**
     * The alternative to offer when this checkout is *refused*, or null for nothing.
     *
     * SBP's alternative is WATA, which is tried by sending NO selection at all.
     */
    val refusalFallback: PaymentOption?
        get() = when (this) {
            // A refused SBP checkout is retried as WATA, which sends neither provider nor method.
            SBP -> WATA
            // WATA and crypto offer nothing after a refusal. This when has no else, so a new entry
            // must be listed here.
            WATA, CRYPTO -> null
        }

    companion object {
        /** Maps a stored selection back to the option that produced it. */
        fun fromWire(provider: String?, method: String?): PaymentOption? =
            entries.firstOrNull {
                // Two nulls match WATA, so a purchase saved with no selection maps back to WATA.
                // Any pair that no entry produces returns null.
                it.providerWire == provider && it.methodWire == method
            }
    }
}
