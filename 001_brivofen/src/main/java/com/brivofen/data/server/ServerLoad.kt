package com.brivofen.data.server

import com.brivofen.data.VpnServer
import kotlin.math.roundToInt

/** Load, as a whole percent, at or above which a server counts as [ServerLoadLevel.MODERATE]. */
val LOAD_KNEE_PERCENT = 70.0.roundToInt()

/** Lowest load percent treated as a real reading. */
const val MIN_REPORTED_LOAD_PERCENT = 1

/** Highest load percent treated as a real reading. */
const val FULL_LOAD_PERCENT = 100

/**
 * The server's live load, or null when there is nothing trustworthy to show —
 * i.e. outside 1%..100%.
 */
fun VpnServer.getLoadPercent(): Int? =
    load.takeIf { it in MIN_REPORTED_LOAD_PERCENT..FULL_LOAD_PERCENT }

/** [getLoadPercent] but null for locked servers, which is what the UI shows. */
fun VpnServer.getDisplayLoadPercent(): Int? =
    getLoadPercent().takeIf { !locked }

/** Maps a load percent to its band. */
fun serverLoadLevel(loadPercent: Int): ServerLoadLevel = when {
    // This check must come before the knee check, because any load of 90 or more is also at or
    // above the knee. In the other order, 95 would be reported as MODERATE.
    loadPercent >= 90 -> ServerLoadLevel.SATURATED
    // Loads of 70 to 89 fall here, and 69 and below are LOW.
    loadPercent >= LOAD_KNEE_PERCENT -> ServerLoadLevel.MODERATE
    else -> ServerLoadLevel.LOW
}

/** The lowest displayed load among the group's servers, or null when none has one. */
fun CountryGroup.bestLoadPercent(): Int? =
    servers.mapNotNull { it.getDisplayLoadPercent() }.minOrNull()
