/*
 * Sealed set of exactly two subscription tiers, Free and Premium, that merge chooses between.
 */
package com.brivofen.data.subscription

sealed interface Tier {
    data object Free : Tier
    data object Premium : Tier
}
