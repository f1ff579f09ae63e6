package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Servers of one country, shown as a single group. */
data class CountryGroup(
    val country: String,
    val flag: String,
    val cityCount: Int,
    val servers: List<VpnServer>,
) {
    /** Server to connect to when the group is tapped; falls back to the first server. */
    val tappableServer: VpnServer
        get() = servers.tappableServer() ?: servers.first()

    /** Lowest-latency server with a known latency, preferring measured over estimated values. */
    val bestPingServer: VpnServer?
        get() = servers
            .filter { it.latencyMs != null }
            .minWithOrNull(compareBy({ it.isLatencyEstimated }, { it.latencyMs }))

    /** True while no latency is known yet and at least one server is still waiting for one. */
    val isPingPending: Boolean
        get() = bestPingServer?.latencyMs == null && servers.any { it.isLatencyPending }

    /** True when the group is non-empty and every server in it is a synthetic row. */
    val isPinglessOnly: Boolean get() = servers.isNotEmpty() && servers.all { it.isSyntheticRow }
}
