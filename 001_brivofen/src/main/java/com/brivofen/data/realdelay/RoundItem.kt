package com.brivofen.data.realdelay

import com.brivofen.vpn.DialParams

/**
 * One probe round's input: an identity plus the dial parameters it uses.
 */
class RoundItem(val key: RealDelayKey, val params: DialParams)
