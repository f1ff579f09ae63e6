package com.brivofen.data.server

/**
 * Persistence seam for the AUTO spread state: supplies the stored seed,
 * drawing and storing one when none has been written yet.
 */
interface AutoSpreadStore {
    /**
     * Suspends, so it can be called only from a coroutine or another suspend function.
     */
    suspend fun seed(): Long
}
