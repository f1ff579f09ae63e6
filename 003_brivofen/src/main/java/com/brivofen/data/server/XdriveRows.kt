package com.brivofen.data.server

import com.brivofen.data.VpnServer

/** Synthetic xdrive rows, one per catalogue node that serves xdrive. */
fun xdriveRows(
    catalogue: List<VpnServer>,
    paidPoolsAllowed: Boolean,
    freeAllowance: Boolean = false,
): List<VpnServer> = syntheticLegRows(
    catalogue,
    paidPoolsAllowed,
    { it.servesXdrive },
    { freeAllowance && it.servesFreeXdrive },
    { node ->
        node.copy(
            id = VpnServer.xdriveRowId(node.id),
            isXdrive = true,
        )
    },
)
