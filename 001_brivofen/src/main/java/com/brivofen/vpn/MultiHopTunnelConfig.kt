package com.brivofen.vpn

/**
 * Result of generating a double-hop tunnel config.
 *
 *  - [config]: the generated double-hop config.
 *  - [entryHost]/[entryPort]: the first-hop server endpoint.
 */
class MultiHopTunnelConfig(
        val config: String,
        val entryHost: String,
        val entryPort: Int,
)
