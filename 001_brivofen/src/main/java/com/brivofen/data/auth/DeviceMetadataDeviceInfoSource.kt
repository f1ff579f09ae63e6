/*
 * Builds a DeviceInfo from DeviceMetadata, adding the platform string supplied at construction.
 */
package com.brivofen.data.auth

import com.brivofen.data.network.ktor.DeviceMetadata

class DeviceMetadataDeviceInfoSource(
    private val deviceMetadata: DeviceMetadata,
    private val devicePlatform: String,
) : DeviceInfoSource {
    /**
     * Calls deviceMetadata on every invocation; this class stores none of its values.
     */
    override fun current(): DeviceInfo = DeviceInfo(
        id = deviceMetadata.deviceId(),
        name = deviceMetadata.deviceName(),
        platform = devicePlatform,
        appVersion = deviceMetadata.appVersion(),
    )
}
