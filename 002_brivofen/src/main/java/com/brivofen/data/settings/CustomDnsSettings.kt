/*
 * Stores a custom DNS toggle and address, and resolve applies them over DnsOptions from the
 * server.
 */
package com.brivofen.data.settings

import com.brivofen.data.server.DnsOptions
import kotlinx.serialization.Serializable

@Serializable
data class CustomDnsSettings(val enabled: Boolean = false, val address: String = "") {

    fun resolve(original: DnsOptions?, vaultEnabled: Boolean): DnsOptions? {
        // If enabled with an address that normalize rejects, requireNotNull throws. If disabled,
        // the original is kept when vaultEnabled, and otherwise its serverAddr is cleared.
        return if (enabled) {
            (original ?: DnsOptions())
                .copy(serverAddr = requireNotNull(CustomDnsAddress.normalize(address)))
        } else if (vaultEnabled) {
            original
        } else {
            original?.copy(serverAddr = null)
        }
    }
}
