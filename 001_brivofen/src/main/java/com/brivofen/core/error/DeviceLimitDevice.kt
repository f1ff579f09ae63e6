/*
 * Holds one device from a device-limit error's list; both timestamps may be absent.
 */
package com.brivofen.core.error

data class DeviceLimitDevice(
    val deviceId: String,
    val deviceName: String,
    val deviceOs: String,
    val firstSeenAtIso: String?,
    val lastSeenAtIso: String?,
)
