package com.brivofen.vpn

/**
 * Entry and exit country pair of a multi-hop connection.
 */
data class MultiHopTarget(
    val entryCountry: String,
    /**
     * Exit country of the multi-hop path.
     */
    val exitCountry: String,
)

/**
 * Derives a [MultiHopTarget] from a single Connected snapshot.
 * Returns null when the connection is not multi-hop or either country is
 * missing, so callers can treat "missing data" and "not multi-hop" uniformly.
 */
fun VpnConnectionState.Connected.multiHopTargetOrNull(): MultiHopTarget? {
    /**
     * Local copies let the null checks below smart-cast both countries to non-null.
     */
    val entry = entryCountry
    val exit = exitCountry
    /**
     * A multi-hop snapshot missing either country still yields null, never a partial target.
     */
    return if (isMultiHop && entry != null && exit != null) {
        MultiHopTarget(
            entryCountry = entry,
            exitCountry = exit,
        )
    } else {
        null
    }
}
