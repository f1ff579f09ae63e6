package com.brivofen.data.billing.googleplay

/** Mesaje de afisat utilizatorului despre o cumparare. */
enum class StoreNotice {
    /** Cumpararea apartine altui cont. */
    OTHER_ACCOUNT,

    /** Cumpararea e in asteptare. */
    PURCHASE_PENDING,
}
