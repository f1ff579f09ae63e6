package com.brivofen.data.server

import com.brivofen.data.settings.ProtocolPreference

/** Maps the user's preference to a concrete protocol; `null` for Auto. */
fun ProtocolPreference.toConcreteOrNull(): ConcreteProtocol? = when (this) {
    ProtocolPreference.AUTO -> null
    ProtocolPreference.XRAY -> ConcreteProtocol.XRAY
    ProtocolPreference.HYSTERIA2 -> ConcreteProtocol.HYSTERIA2
}

/**
 * WebSocket, whitelist-bypass and xdrive legs are always allowed. Otherwise everything is allowed
 * when [explicit] is `null` (Auto); an explicit HYSTERIA2 allows only HYSTERIA2, and any other
 * explicit protocol allows everything except HYSTERIA2.
 */
fun ConcreteProtocol.allowedUnder(explicit: ConcreteProtocol?): Boolean = when {
    // These three checks run first, so these legs pass even under an explicit HYSTERIA2 choice.
    this == ConcreteProtocol.WEBSOCKET -> true
    this == ConcreteProtocol.XRAY_WHITELIST_BYPASS -> true
    this == ConcreteProtocol.XRAY_XDRIVE -> true
    explicit == null -> true
    // With explicit XRAY, every protocol except HYSTERIA2 passes, not only XRAY.
    explicit == ConcreteProtocol.HYSTERIA2 -> this == ConcreteProtocol.HYSTERIA2
    else -> this != ConcreteProtocol.HYSTERIA2
}
