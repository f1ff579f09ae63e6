package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * Builds the Whitelist Bypass selector rows from a full catalogue: one row per REAL node that
 * serves the bypass pool, with its id in the [VpnServer.whitelistBypassRowId] namespace.
 */
fun whitelistBypassRows(
    catalogue: List<VpnServer>,
    paidPoolsAllowed: Boolean,
): List<VpnServer> = syntheticLegRows(
    catalogue = catalogue,
    paidPoolsAllowed = paidPoolsAllowed,
    serves = { it.servesWhitelistBypass },
    asLegRow = { raw -> raw.copy(id = VpnServer.whitelistBypassRowId(raw.id), isWhitelistBypass = true) },
)
