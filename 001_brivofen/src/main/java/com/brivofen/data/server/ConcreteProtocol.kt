package com.brivofen.data.server

/**
 * Concrete protocol flavors a server can be pinned to.
 */
enum class ConcreteProtocol {
    XRAY,
    XRAY_XHTTP,
    HYSTERIA2,
    WEBSOCKET,
    XRAY_WHITELIST_BYPASS,
    XRAY_XDRIVE;

    fun isWebSocket(): Boolean = this == WEBSOCKET
    fun isWhitelistBypass(): Boolean = this == XRAY_WHITELIST_BYPASS
    fun isXdrive(): Boolean = this == XRAY_XDRIVE

    fun isWorkingSetOnly(): Boolean = this == XRAY_XHTTP

    /** The persisted pin value for this protocol. */
    fun toPinValue(): String = when (this) {
        // This when is exhaustive with no else branch, so a new constant will not compile until it
        // has a pin value.
        XRAY -> PIN_XRAY
        XRAY_XHTTP -> PIN_XRAY_XHTTP
        HYSTERIA2 -> PIN_HYSTERIA2
        WEBSOCKET -> PIN_WEBSOCKET
        XRAY_WHITELIST_BYPASS -> PIN_XRAY_WHITELIST_BYPASS
        XRAY_XDRIVE -> PIN_XRAY_XDRIVE
    }

    /**
     * Value for the `protocol` config query, or null for the working-set-only,
     * WebSocket, whitelist-bypass and XDrive variants, which send none.
     */
    fun configQueryOrNull(): String? = when {
        // Only XRAY and HYSTERIA2 reach the else branch and produce a query value.
        isWorkingSetOnly() || isWebSocket() || isWhitelistBypass() || isXdrive() -> null
        else -> toPinValue()
    }

    companion object {
        private const val PIN_XRAY = "xray"
        private const val PIN_XRAY_XHTTP = "xray_xhttp"
        private const val PIN_HYSTERIA2 = "hysteria2"
        private const val PIN_WEBSOCKET = "websocket"
        private const val PIN_XRAY_WHITELIST_BYPASS = "xray_whitelist_bypass"
        private const val PIN_XRAY_XDRIVE = "xray_xdrive"

        fun fromPinValue(value: String): ConcreteProtocol? =
            when (value.trim().lowercase()) {
                PIN_XRAY -> XRAY
                PIN_XRAY_XHTTP -> XRAY_XHTTP
                PIN_HYSTERIA2 -> HYSTERIA2
                PIN_WEBSOCKET -> WEBSOCKET
                PIN_XRAY_WHITELIST_BYPASS -> XRAY_WHITELIST_BYPASS
                PIN_XRAY_XDRIVE -> XRAY_XDRIVE
                else -> null
            }
    }
}
