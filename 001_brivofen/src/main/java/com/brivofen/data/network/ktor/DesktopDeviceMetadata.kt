/*
 * Desktop device metadata: names come from the computer name, cleaned or replaced with a fallback,
 * and OS from readOsDescription.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.auth.TokenManager

class DesktopDeviceMetadata(
    tokenManager: TokenManager,
    appVersion: String,
) : DeviceMetadataBase(tokenManager, appVersion) {

    override fun readDeviceName(): String = DeviceNames.sanitize(readComputerName(), FALLBACK_DEVICE_NAME)

    override fun readDeviceOs(): String = readOsDescription()
}
