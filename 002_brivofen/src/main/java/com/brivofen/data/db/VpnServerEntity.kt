/*
 * Maps VPN servers between the domain model and the database row in both directions; the tier is
 * stored as its wire value and turned back into a tier by parseServerTier when read.
 */
package com.brivofen.data.db

import com.brivofen.data.VpnServer
import com.brivofen.data.server.parseServerTier
import kotlin.time.Clock

/**
 * Each call stamps lastSeenAtMillis from the system clock, so two conversions of the same server
 * give rows that differ only in that timestamp.
 */
internal fun VpnServer.toEntity(): VpnServerEntity = VpnServerEntity(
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
    isVisible = isVisible,
    ipAddress = ipAddress,
    publicKey = publicKey,
    isoCountryCode = isoCountryCode,
    lastSeenAtMillis = Clock.System.now().toEpochMilliseconds(),
)

// Fields that are not persisted keep the domain model's defaults.
internal fun VpnServerEntity.toDomain(): VpnServer = VpnServer(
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
)
