/*
 * Converts between the domain VpnServer and the Room row VpnServerEntity in both directions,
 * copying every other field one to one. The tier is stored as its wireValue string and read back
 * through parseServerTier.
 */
@file:JvmName("VpnServerEntityKt")

package com.brivofen.data.db

import com.brivofen.data.VpnServer
import com.brivofen.data.server.parseServerTier
import kotlin.time.Clock

/**
 * cachedAt comes from the system clock when this runs, so converting the same server twice gives
 * rows that differ only in that timestamp.
 */
fun VpnServer.toEntity(): VpnServerEntity = VpnServerEntity(
    id = id,
    country = country,
    city = city,
    flag = flag,
    load = load,
    address = address,
    port = port,
    isActive = isActive,
    lat = lat,
    lon = lon,
    tier = tier.wireValue,
    locked = locked,
    servesWhitelistBypass = servesWhitelistBypass,
    servesXdrive = servesXdrive,
    servesFreeXdrive = servesFreeXdrive,
    servesMasque = servesMasque,
    isVisible = isVisible,
    ipAddress = ipAddress,
    publicKey = publicKey,
    isoCountryCode = isoCountryCode,
    cachedAt = Clock.System.now().toEpochMilliseconds(),
)

/**
 * cachedAt has no place in VpnServer and is dropped here, so cache age is only available on the
 * entity.
 */
fun VpnServerEntity.toDomain(): VpnServer = VpnServer(
    id = id,
    country = country,
    city = city,
    flag = flag,
    load = load,
    address = address,
    port = port,
    isActive = isActive,
    lat = lat,
    lon = lon,
    isVisible = isVisible,
    isoCountryCode = isoCountryCode,
    publicKey = publicKey,
    ipAddress = ipAddress,
    tier = parseServerTier(tier),
    locked = locked,
    servesWhitelistBypass = servesWhitelistBypass,
    servesXdrive = servesXdrive,
    servesFreeXdrive = servesFreeXdrive,
    servesMasque = servesMasque,
)
