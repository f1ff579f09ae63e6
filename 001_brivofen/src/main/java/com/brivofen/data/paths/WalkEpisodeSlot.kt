package com.brivofen.data.paths

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Holds the current walk episode. Backed by a
 * [kotlinx.coroutines.flow.MutableStateFlow] so that readers and writers on
 * different threads see a consistent value.
 */
class WalkEpisodeSlot {
    private val slot = MutableStateFlow<WalkEpisode?>(null)

    val current: WalkEpisode? get() = slot.value

    /**
     * Replaces any held episode. One that was never taken is lost and never handed out.
     */
    fun open(episode: WalkEpisode) {
        slot.value = episode
    }

    /** Read-and-clear: the episode is handed out exactly once. */
    fun take(): WalkEpisode? = slot.getAndUpdate { null }
}
