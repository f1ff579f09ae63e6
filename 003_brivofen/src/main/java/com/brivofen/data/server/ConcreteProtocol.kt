/*
 * Lists the wire protocols a tunnel can use and maps each one to a lowercase pin string and back.
 * The flags feed configQueryOrNull, so a protocol's pin becomes a config query only for XRAY and
 * HYSTERIA2.
 */
package com.brivofen.data.server

/**
 * Конкретный VPN-протокол, по которому открывается тоннель.
 *
 * В отличие от [com.brivofen.data.settings.ProtocolPreference] (что выбрал пользователь) это
 * конкретный протокол для подключения к серверу.
 */
enum class ConcreteProtocol {
    XRAY,
    XRAY_XHTTP,
    HYSTERIA2,
    WEBSOCKET,
    XRAY_WHITELIST_BYPASS,
    XRAY_XDRIVE,
    XRAY_MASQUE;

    /**
     * configQueryOrNull tests these flags together with isWorkingSetOnly, and any protocol that
     * matches one of them gets null there.
     */
    val isWebSocket: Boolean
        get() = this == WEBSOCKET

    val isWhitelistBypass: Boolean
        get() = this == XRAY_WHITELIST_BYPASS

    val isXdrive: Boolean
        get() = this == XRAY_XDRIVE

    val isMasque: Boolean
        get() = this == XRAY_MASQUE

    /** `XRAY_XHTTP` is never sent as a config query. */
    val isWorkingSetOnly: Boolean
        get() = this == XRAY_XHTTP

    /** Строковое значение пина для протокола. */
    fun toPinValue(): String = when (this) {
        // The when has no else, so a new constant won't compile until it gets a pin here.
        // fromPinValue has to be extended by hand.
        XRAY -> PIN_XRAY
        XRAY_XHTTP -> PIN_XRAY_XHTTP
        HYSTERIA2 -> PIN_HYSTERIA2
        WEBSOCKET -> PIN_WEBSOCKET
        XRAY_WHITELIST_BYPASS -> PIN_XRAY_WHITELIST_BYPASS
        XRAY_XDRIVE -> PIN_XRAY_XDRIVE
        XRAY_MASQUE -> PIN_XRAY_MASQUE
    }

    /** Значение query для запроса конфига; null для протоколов без обычного config query. */
    fun configQueryOrNull(): String? =
        if (isWorkingSetOnly || isWebSocket || isWhitelistBypass || isXdrive || isMasque) null else toPinValue()

    companion object {
        private const val PIN_XRAY = "xray"
        private const val PIN_XRAY_XHTTP = "xray_xhttp"
        private const val PIN_HYSTERIA2 = "hysteria2"
        private const val PIN_WEBSOCKET = "websocket"
        private const val PIN_XRAY_WHITELIST_BYPASS = "xray_whitelist_bypass"
        private const val PIN_XRAY_XDRIVE = "xray_xdrive"
        private const val PIN_XRAY_MASQUE = "xray_masque"

        /** Парсит пин без учёта регистра и пробелов по краям; null для неизвестной строки. */
        fun fromPinValue(value: String): ConcreteProtocol? = when (value.trim().lowercase()) {
            // Input such as " Xray " is trimmed and lowercased to "xray" and yields XRAY, so every
            // toPinValue result parses back to the same constant.
            PIN_XRAY -> XRAY
            PIN_XRAY_XHTTP -> XRAY_XHTTP
            PIN_HYSTERIA2 -> HYSTERIA2
            PIN_WEBSOCKET -> WEBSOCKET
            PIN_XRAY_WHITELIST_BYPASS -> XRAY_WHITELIST_BYPASS
            PIN_XRAY_XDRIVE -> XRAY_XDRIVE
            PIN_XRAY_MASQUE -> XRAY_MASQUE
            else -> null
        }
    }
}
