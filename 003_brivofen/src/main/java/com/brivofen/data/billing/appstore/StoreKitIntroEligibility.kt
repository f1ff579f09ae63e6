/*
 * Keeps unknown eligibility distinct from a definite ineligible answer.
 */
package com.brivofen.data.billing.appstore

/** StoreKit introductory-offer eligibility for a product. */
enum class StoreKitIntroEligibility {
    ELIGIBLE, INELIGIBLE, UNKNOWN
}
