package com.brivofen.data.devices

/**
 * Flattened metadata.
 */
data class DevicesMeta(
    val used: Int,
    val limit: Int = DEVICE_LIMIT,
    val familyPooled: Boolean = false,
    val limitReported: Boolean = false,
)
