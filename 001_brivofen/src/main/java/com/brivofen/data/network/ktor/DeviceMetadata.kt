/*
 * Contract for values sent as per-request device headers.
 */
package com.brivofen.data.network.ktor

interface DeviceMetadata {

    fun deviceId(): String

    fun deviceName(): String

    fun deviceOs(): String

    fun appVersion(): String

    fun newRequestId(): String
}
