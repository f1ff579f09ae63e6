package com.brivofen.vpn

import com.brivofen.data.server.ConcreteProtocol

/** The parameters one leg is dialled with, by protocol family. */
sealed interface DialParams {
    data class Xray(val params: XrayParams, val protocol: ConcreteProtocol = ConcreteProtocol.XRAY) : DialParams

    data class Hysteria2(val params: Hysteria2Params) : DialParams

    data class Xdrive(val params: XdriveParams) : DialParams
}
