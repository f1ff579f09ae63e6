package com.brivofen.network

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Observes connectivity changes.
 */
interface NetworkMonitor {

    /** Whether a network is currently available. */
    val isNetworkAvailable: StateFlow<Boolean>

    /** Emits an event each time network availability changes. */
    val networkEvents: SharedFlow<NetworkEvent>

    /** Begin listening for platform connectivity changes. */
    fun startMonitoring()

    /** Stop listening and release any platform resources. */
    fun stopMonitoring()

    /**
     * Synchronous one-shot probe of current availability.
     */
    fun isCurrentlyAvailable(): Boolean

    /**
     * Sealed, so a when over NetworkEvent is exhaustive with just Available and Lost; each is a
     * single instance that prints its own name.
     */
    sealed class NetworkEvent {
        /** A network became available. */
        data object Available : NetworkEvent()

        /** The network was lost. */
        data object Lost : NetworkEvent()
    }
}
