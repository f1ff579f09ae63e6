package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol

/** Identifies one measured delay: the server and the concrete protocol probed on it. */
data class RealDelayKey(val serverId: String, val protocol: ConcreteProtocol)
