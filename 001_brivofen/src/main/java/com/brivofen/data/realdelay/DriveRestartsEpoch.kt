/*
 * Returns the given epoch unchanged; the connection state and restart counts passed alongside do
 * not affect the result.
 */
package com.brivofen.data.realdelay

import com.brivofen.vpn.VpnConnectionState

private class DriveRestartsEpoch {
    suspend operator fun invoke(
        state: VpnConnectionState,
        epoch: Long,
        restarts: Long,
        lastRestart: Long,
    ): Long {
        return epoch
    }
}
