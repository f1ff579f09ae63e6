package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * Assembles a leg selector's rows from a full catalogue by a *dimension* predicate, on top of
 * the invariants every leg needs.
 *
 * - Composition: only rows meeting `serves` are candidates for this selector.
 * - Real-server rows only: rows that already are synthetic rows are filtered OUT as candidates,
 *   so a leg's own row does not resurface as a node.
 * - Tier: every leg row is `WHITELIST`.
 * - Locked (not filtered): a row is locked when its node is locked, or when paid pools are not
 *   allowed and `openWithoutPaidPools` does not hold for the node; the row stays listed.
 */
fun syntheticLegRows(
    catalogue: List<VpnServer>,
    paidPoolsAllowed: Boolean,
    serves: (VpnServer) -> Boolean,
    openWithoutPaidPools: (VpnServer) -> Boolean = { false },
    asLegRow: (VpnServer) -> VpnServer,
): List<VpnServer> =
    catalogue
        .filter { serves(it) && !it.isSyntheticRow }
        .map { raw ->
            asLegRow(raw).copy(
                tier = ServerTier.WHITELIST,
                locked = raw.locked || (!paidPoolsAllowed && !openWithoutPaidPools(raw)),
                servesWhitelistBypass = false,
            )
        }
