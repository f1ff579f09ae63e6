/*
 * Serializable value holding the kill-switch flags; defaults are kill switch off and local network
 * allowed.
 */
package com.brivofen.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class KillSwitchSettings(
    val isKillSwitchEnabled: Boolean = false,
    val allowLocalNetwork: Boolean = DEFAULT_ALLOW_LOCAL_NETWORK,
) {
    companion object {
        const val DEFAULT_ALLOW_LOCAL_NETWORK = true
    }
}
