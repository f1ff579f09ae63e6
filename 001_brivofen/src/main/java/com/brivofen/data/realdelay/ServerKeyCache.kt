package com.brivofen.data.realdelay

import com.brivofen.data.auth.TokenManager
import com.brivofen.data.server.ConcreteProtocol
import kotlinx.coroutines.flow.first

/**
 * Null when logged out or without a user id. Otherwise user "42" on device "abc" gives "42|abc".
 */
internal suspend fun com.brivofen.data.auth.TokenManager.serverKeyOwner(): String? {
    if (!isLoggedIn().value) return null
    val user = currentUser.first()
    val uid = user?.userId ?: return null
    return "$uid|${getOrCreateDeviceId()}"
}

/**
 * Invalidate the cached keys for both endpoints of a Double VPN route after it is
 * torn down. Keys for other servers are untouched.
 *
 * Goes through [ServerKeyCache.distrust] with the `"Double VPN route torn down"` reason.
 */
fun ServerKeyCache.markRouteTornDown(entryServerId: String, exitServerId: String) {
    // Only XRAY keys. If entry and exit match, the set holds one key.
    val keys = setOf(
        RealDelayKey(entryServerId, ConcreteProtocol.XRAY),
        RealDelayKey(exitServerId, ConcreteProtocol.XRAY),
    )
    distrust(keys, "Double VPN route torn down")
}
