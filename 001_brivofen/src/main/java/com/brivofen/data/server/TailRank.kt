/*
 * Sorts ranks by tier first, then by pin, both ascending.
 */
package com.brivofen.data.server

internal data class TailRank(val tier: Int, val pin: Int) : Comparable<TailRank> {
    override fun compareTo(other: TailRank): Int = compareValuesBy(this, other, TailRank::tier, TailRank::pin)
}
