package com.brivofen.data.billing.googleplay

/**
 * Everything the store integration needs to talk to the right store entry.
 */
data class GooglePlayConfig(
    /** Package the purchase must come from. */
    val packageName: String,
    /** The app's subscription product in Google Play. */
    val productId: String,
    /** Identifies this account to the store. */
    val obfuscatedAccountId: String,
    /** User-facing plans. */
    val plans: List<GooglePlayPlan>,
    /** How the server annotates offers; may be null. */
    val offerTag: String? = null,
) {
    // Leaves the account id out of logs and debug output.
    override fun toString(): String =
        "GooglePlayConfig(packageName=$packageName, productId=$productId, plans=$plans, offerTag=$offerTag)"
}
