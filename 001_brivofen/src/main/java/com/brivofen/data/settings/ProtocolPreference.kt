package com.brivofen.data.settings

/**
 * User's chosen VPN protocol preference.
 *
 * - [AUTO]        : no explicit protocol
 * - [HYSTERIA2]   : force Hysteria v2
 * - [XRAY]        : force Xray
 */
enum class ProtocolPreference {
    AUTO,
    HYSTERIA2,
    XRAY;

    /** Wire value for the protocol query parameter, or null for [AUTO]. */
    fun toQueryValue(): String? = when (this) {
        // Null means no explicit protocol; toMultiHopValue relies on this to substitute hysteria2
        // for AUTO.
        AUTO -> null
        HYSTERIA2 -> "hysteria2"
        XRAY -> "xray"
    }

    /**
     * Wire value for multi-hop requests, which always need an explicit
     * protocol, so [AUTO] maps to hysteria2 here.
     */
    fun toMultiHopValue(): String = toQueryValue() ?: "hysteria2"
}
