package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConcreteProtocol

/**
 * One server the sweep probes, carrying its resolved leg set. [id] delegates to the
 * server.
 */
internal class SweepTarget(val server: VpnServer, val legs: List<ConcreteProtocol>) {
    /**
     * Read from [server] on every access rather than stored, so the keys built in isDue always use
     * the server's current id.
     */
    val id: String get() = server.id

    /**
     * True when this server is due for a probe: [forced] bypasses the throttle,
     * otherwise every one of its legs must be due on the tracker.
     */
    fun isDue(tracker: RealDelayTracker, forced: Boolean): Boolean =
        forced || legs.all { tracker.isDue(RealDelayKey(id, it), force = false) }

    /** True when [leg] is the first of several legs, so there is a next leg to try. */
    fun hasLegAfter(leg: ConcreteProtocol): Boolean = legs.size > 1 && legs.first() == leg
}
