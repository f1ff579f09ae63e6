package com.brivofen.data.server

import com.brivofen.data.VpnServer

/**
 * Change-server rotation state.
 *
 * Every server the user leaves goes to the back of a bounded ring; the
 * next dial avoids the whole list, not just the single previous server.
 * Only an explicit [reset] clears the ring; otherwise the oldest entries
 * drop out once more than [capacity] distinct servers have passed through.
 *
 * Memory-resident only.
 */
class ChangeServerRotation(private val capacity: Int = DEFAULT_CAPACITY) {
    /**
     * Oldest is at index 0 and newest at the end. takeTurn keeps the entries distinct.
     */
    private val turns = ArrayList<String>()

    /** Marks [currentServerId] as just used; returns the avoid set to hand
     *  to the next dial (oldest turn first, [currentServerId] last). */
    fun leave(currentServerId: String?): List<String> {
        // A null or blank id leaves the ring untouched and avoids nothing.
        if (currentServerId.isNullOrBlank()) return emptyList()
        takeTurn(currentServerId)
        // This is a copy, so later turns do not change a list already handed out.
        return turns.toList()
    }

    /** Records [serverId] as the server actually running; ignored while
     *  the ring is empty. */
    fun dialled(serverId: String) {
        // Without an earlier leave there is nothing to rotate, so a plain dial never starts a
        // ring.
        if (turns.isEmpty()) return
        takeTurn(serverId)
    }

    fun reset() {
        turns.clear()
    }

    private fun takeTurn(serverId: String) {
        turns.remove(serverId) // a revisit becomes newest — never a duplicate entry.
        turns.add(serverId)
        // With capacity 3, adding d to [a, b, c] gives [b, c, d]. A capacity of zero or less keeps
        // the ring empty.
        while (turns.size > capacity) turns.removeAt(0)
    }

    companion object {
        /** How many recently-visited servers the ring keeps by default. */
        const val DEFAULT_CAPACITY = 64

        /** Log suffix listing the avoided servers. Empty while nothing is avoided. */
        fun logSuffix(avoidServerIds: List<String>): String =
            if (avoidServerIds.isEmpty()) "" else " | rotation: " + avoidServerIds.joinToString(" \u2192 ")

        /**
         * True when a server is in use, every other server is [inadmissible],
         * and at least one of those others is active.
         */
        fun onlyPaidAlternatives(
            servers: List<VpnServer>,
            inUseId: String?,
            inadmissible: (VpnServer) -> Boolean,
        ): Boolean {
            // If servers holds only the in-use server, others is empty. all() is then true but
            // any() is false, so the result is false. A null inUseId also gives false.
            val others = servers.filter { it.id != inUseId }
            return inUseId != null &&
                others.all(inadmissible) &&
                others.any { it.isActive && inadmissible(it) }
        }
    }
}
