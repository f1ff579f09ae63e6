package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol

/**
 * A server + its concrete legs (one element of the sweep registry). Each leg together with
 * the server id forms the [RealDelayKey] looked up in the tracker.
 */
internal class SweepTarget(val server: VpnServer, val legs: List<ConcreteProtocol>) {
    /**
     * Read from the server on every access; this is the server half of each RealDelayKey.
     */
    val id: String get() = server.id

    /** Due when forced, or when every leg is due in the tracker. */
    fun isDue(tracker: RealDelayTracker, forced: Boolean): Boolean =
        forced || legs.all { tracker.isDue(RealDelayKey(id, it), forced = false) }
}
