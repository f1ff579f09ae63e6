package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol

/**
 * The legs to measure for the given protocols: [ConcreteProtocol.XRAY_XHTTP] is measured as
 * [ConcreteProtocol.XRAY], and duplicates are dropped.
 */
fun List<ConcreteProtocol>.toRealDelayLegs(): List<ConcreteProtocol> =
    map { if (it == ConcreteProtocol.XRAY_XHTTP) ConcreteProtocol.XRAY else it }.distinct()
