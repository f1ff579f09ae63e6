/*
 * Maps each protocol choice to the strings sent in queries and multi-hop requests.
 */
package com.brivofen.data.settings

enum class ProtocolPreference {
    AUTO,
    HYSTERIA2,
    XRAY,
    MASQUE;

    fun toQueryValue(): String? = when (this) {
        AUTO -> null
        HYSTERIA2 -> "hysteria2"
        XRAY -> "xray"
        MASQUE -> null
    }

    /**
     * AUTO and MASQUE have no query value, so both become hysteria2.
     */
    fun toMultiHopValue(): String = toQueryValue() ?: "hysteria2"

    /**
     * MASQUE falls back to AUTO when its leg is disallowed.
     */
    fun effective(masqueLegAllowed: Boolean): ProtocolPreference =
        if (this == MASQUE && !masqueLegAllowed) AUTO else this
}
