/*
 * Turns the user's preset into an optional ConcreteProtocol and uses it to decide which wire
 * protocols a connection may use.
 */
package com.brivofen.data.server

import com.brivofen.data.settings.ProtocolPreference

/**
 * Мапит ручной пресет пользователя на конкретный протокол.
 *
 * `AUTO` возвращает null; явный пресет (`XRAY`/`HYSTERIA2`/`MASQUE`) даёт соответствующий протокол.
 */
fun ProtocolPreference.toConcreteOrNull(): ConcreteProtocol? = when (this) {
    ProtocolPreference.AUTO -> null
    ProtocolPreference.XRAY -> ConcreteProtocol.XRAY
    ProtocolPreference.HYSTERIA2 -> ConcreteProtocol.HYSTERIA2
    ProtocolPreference.MASQUE -> ConcreteProtocol.XRAY_MASQUE
}

/** Допустим ли этот wire-protocol для пользователя, явно выбравшего [explicit] (null = Auto). */
infix fun ConcreteProtocol.allowedUnder(explicit: ConcreteProtocol?): Boolean = when {
    // WEBSOCKET, XRAY_WHITELIST_BYPASS and XRAY_XDRIVE are checked before explicit, so they pass
    // under every preset, including HYSTERIA2 and MASQUE.
    this == ConcreteProtocol.WEBSOCKET -> true
    this == ConcreteProtocol.XRAY_WHITELIST_BYPASS -> true
    this == ConcreteProtocol.XRAY_XDRIVE -> true
    // The else branch covers explicit XRAY: XRAY_XHTTP allowedUnder XRAY is true, and HYSTERIA2
    // allowedUnder XRAY is false.
    explicit == null -> true
    explicit == ConcreteProtocol.HYSTERIA2 -> this == ConcreteProtocol.HYSTERIA2
    // MASQUE-пресет допускает только XRAY_MASQUE.
    explicit == ConcreteProtocol.XRAY_MASQUE -> this == ConcreteProtocol.XRAY_MASQUE
    else -> this == ConcreteProtocol.XRAY || this == ConcreteProtocol.XRAY_XHTTP
}
