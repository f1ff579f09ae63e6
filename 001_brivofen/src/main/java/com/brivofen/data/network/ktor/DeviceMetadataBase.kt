/*
 * Caches device name and OS after their first read; device id is asked anew each call.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.auth.TokenManager
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

abstract class DeviceMetadataBase(
    private val tokenManager: TokenManager,
    private val appVersion: String,
) : DeviceMetadata {

    /**
     * Lazy read happens once, on first deviceName call, then reused.
     */
    private val cachedDeviceName: String by lazy(::readDeviceName)

    private val cachedDeviceOs: String by lazy(::readDeviceOs)

    protected abstract fun readDeviceName(): String

    protected abstract fun readDeviceOs(): String

    override fun deviceId(): String = tokenManager.getOrCreateDeviceId()

    override fun deviceName(): String = cachedDeviceName

    override fun deviceOs(): String = cachedDeviceOs

    override fun appVersion(): String = appVersion

    /**
     * Each call returns a fresh random UUID string.
     */
    @OptIn(ExperimentalUuidApi::class)
    override fun newRequestId(): String = Uuid.random().toString()
}
