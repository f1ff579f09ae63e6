package com.brivofen.data.workingset

/**
 * The outcome of a working-set refresh.
 */
sealed interface WorkingSetRefresh {
    /** The refresh applied new data to [channel]. */
    data class Updated(val channel: WorkingSetChannel) : WorkingSetRefresh

    /** The refresh succeeded but [channel]'s data was unchanged. */
    data class Unchanged(val channel: WorkingSetChannel) : WorkingSetRefresh

    /** The refresh failed. */
    data object Failed : WorkingSetRefresh

    /** The refresh was not attempted. */
    data object Skipped : WorkingSetRefresh
}
