package com.brivofen.data.billing.googleplay

/** Starea catalogului de oferte. */
sealed interface StoreCatalog {
    /** Catalogul se incarca. */
    data object Loading : StoreCatalog

    /** Ofertele disponibile. */
    data class Ready(val offers: List<StoreOffer>) : StoreCatalog

    /** Catalogul nu e disponibil, din motivul dat. */
    data class Unavailable(val reason: StoreUnavailableReason) : StoreCatalog
}
