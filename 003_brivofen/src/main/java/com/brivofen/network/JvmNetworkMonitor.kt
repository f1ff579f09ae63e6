/*
 * Publishes host connectivity as a state flow plus Available/Lost events on a shared flow, both
 * fed by one polling coroutine. The state is seeded by a synchronous check when the object is
 * built, so the first poll raises an event only if connectivity changed since then.
 * startMonitoring and stopMonitoring are synchronized on the instance and share the job field.
 */
package com.brivofen.network

import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [NetworkMonitor] for the JVM, which has no connectivity callbacks: while monitoring, it polls
 * the host's interfaces every [pollMillis] and counts the network as available when any
 * interface other than loopback is up and has an address.
 */
class JvmNetworkMonitor(
    private val scope: CoroutineScope,
    private val pollMillis: Long = 5_000L,
) : NetworkMonitor {

    private val _isNetworkAvailable = MutableStateFlow(isCurrentlyAvailable())
    override val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is dropped. With collectors
     * attached, the poll loop suspends only once 8 events are waiting on a slow collector.
     */
    private val _networkEvents = MutableSharedFlow<NetworkMonitor.NetworkEvent>(extraBufferCapacity = 8)
    override val networkEvents: SharedFlow<NetworkMonitor.NetworkEvent> = _networkEvents.asSharedFlow()

    private var job: Job? = null

    @Synchronized
    override fun startMonitoring() {
        // A second start while the poll is alive does nothing, so only one loop ever runs per
        // instance.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                val available = isCurrentlyAvailable()
                // Only edges are reported. If two polls in a row read false, the second one leaves
                // the state as it is and emits nothing.
                if (available != _isNetworkAvailable.value) {
                    _isNetworkAvailable.value = available
                    _networkEvents.emit(
                        if (available) NetworkMonitor.NetworkEvent.Available else NetworkMonitor.NetworkEvent.Lost,
                    )
                }
                // The state is read once at the top of each pass, so a drop that recovers within
                // one interval is never seen.
                delay(pollMillis)
            }
        }
    }

    @Synchronized
    override fun stopMonitoring() {
        job?.cancel()
        job = null
    }

    /** Whether the monitor's poll is running. */
    val isMonitoring: Boolean get() = job?.isActive == true

    /**
     * If interface enumeration throws, or returns null and becomes an empty list, the result is
     * unavailable (false) rather than an error.
     */
    override fun isCurrentlyAvailable(): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { nic ->
            nic.isUp && !nic.isLoopback && nic.inetAddresses.hasMoreElements()
        }
    }.getOrDefault(false)
}
