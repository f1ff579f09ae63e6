/*
 * Maps the lookup DTO to GeolocationInfo, dropping blank IPs, upper-casing country codes and
 * keeping ASNs only within 1..Int.MAX_VALUE.
 */
package com.brivofen.data.geolocation

import java.util.Locale

internal fun IpLookupDto.toInfo(): GeolocationInfo? = if (ip.isBlank()) null else GeolocationInfo(
    ip = ip,
    countryCode = countryCode.trim().uppercase(Locale.ROOT),
    asn = asn?.takeIf { it in 1L..Int.MAX_VALUE }?.toInt(),
    provider = provider?.takeIf { it.isNotBlank() },
    vaultVpn = vaultVpn,
)
