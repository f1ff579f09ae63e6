@file:JvmName("ConnectionCandidateKt")

package com.brivofen.data.server

import com.brivofen.data.settings.ProtocolPreference

/**
 * Maps the user's [ProtocolPreference] to a concrete protocol. Returns null
 * for [ProtocolPreference.AUTO].
 */
fun ProtocolPreference.toConcreteOrNull(): ConcreteProtocol? =
    when (this) {
        // AUTO maps to null, which allowedUnder treats as no pin.
        ProtocolPreference.AUTO -> null
        ProtocolPreference.XRAY -> ConcreteProtocol.XRAY
        ProtocolPreference.HYSTERIA2 -> ConcreteProtocol.HYSTERIA2
    }

/**
 * Whether this protocol is dialable given an [explicit] tier (null = AUTO).
 * WebSocket, whitelist-bypass and XDrive are allowed under any tier. A
 * `HYSTERIA2` pin admits only Hysteria2; any other pin admits everything
 * except Hysteria2.
 */
fun ConcreteProtocol.allowedUnder(explicit: ConcreteProtocol?): Boolean =
    when {
        // These three are checked before the pin, so even a HYSTERIA2 pin admits them.
        this == ConcreteProtocol.WEBSOCKET -> true
        this == ConcreteProtocol.XRAY_WHITELIST_BYPASS -> true
        this == ConcreteProtocol.XRAY_XDRIVE -> true
        explicit == null -> true
        // A HYSTERIA2 pin refuses every other remaining protocol; any other pin refuses only
        // Hysteria2.
        explicit == ConcreteProtocol.HYSTERIA2 -> this == ConcreteProtocol.HYSTERIA2
        else -> this != ConcreteProtocol.HYSTERIA2
    }

/**
 * The ordered protocols that [ProtocolPreference] asks connect to walk.
 */
fun ProtocolPreference.protocolLadder(): List<ConcreteProtocol> =
    when (this) {
        // Auto: the main XRay dial, then XHTTP, then UDP Hysteria2.
        ProtocolPreference.AUTO ->
            listOf(
                ConcreteProtocol.XRAY,
                ConcreteProtocol.XRAY_XHTTP,
                ConcreteProtocol.HYSTERIA2,
            )

        // An XRAY pin walks both XRay variants.
        ProtocolPreference.XRAY ->
            listOf(ConcreteProtocol.XRAY, ConcreteProtocol.XRAY_XHTTP)

        // Strict: an explicit UDP pin never walks onto TCP.
        ProtocolPreference.HYSTERIA2 ->
            listOf(ConcreteProtocol.HYSTERIA2)
    }

/**
 * Keeps the protocols [node] can dial: a protocol marked
 * [ConcreteProtocol.isWorkingSetOnly] is kept only when [node] advertises it
 * in its `protocols`; all others are always kept.
 */
fun List<ConcreteProtocol>.dialableOn(node: OfflineNode?): List<ConcreteProtocol> =
    filter { proto -> !proto.isWorkingSetOnly || (node?.protocols?.contains(proto) == true) }
