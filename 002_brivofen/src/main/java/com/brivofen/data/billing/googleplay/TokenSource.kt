package com.brivofen.data.billing.googleplay

/** Where a purchase token came from. */
enum class TokenSource {
    /**
     * Marks a token's origin; no behaviour here depends on it.
     */
    PURCHASE_FLOW, OWNED, QUERY, IN_APP_MESSAGE, RESEND
}
