/*
 * Describes a network availability source with three views: a StateFlow holding the latest
 * Boolean, a one-shot check, and a SharedFlow of Available and Lost events. hasNetwork returns the
 * same StateFlow instance as isNetworkAvailable, so implementers supply only the latter.
 * startMonitoring and stopMonitoring mark when listening happens.
 */
package com.brivofen.network

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Monitors and reports the current network availability state.
 */
interface NetworkMonitor {
    /**
     * Current network availability state as a [StateFlow].
     */
    val isNetworkAvailable: StateFlow<Boolean>

    /**
     * Alias for [isNetworkAvailable].
     */
    val hasNetwork: StateFlow<Boolean>
        get() = isNetworkAvailable

    /**
     * One-shot check for current availability.
     */
    fun isCurrentlyAvailable(): Boolean

    /**
     * Stream of network events.
     */
    val networkEvents: SharedFlow<NetworkEvent>

    /**
     * Start listening for network changes.
     */
    fun startMonitoring()

    /**
     * Stop listening for network changes.
     */
    fun stopMonitoring()

    /**
     * Sealed, so a when over events can cover Available and Lost without an else branch.
     */
    sealed class NetworkEvent {
        data object Available : NetworkEvent()
        data object Lost : NetworkEvent()
    }
}
