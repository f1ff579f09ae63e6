package com.brivofen.data.auth

/** Supplies the [DeviceInfo] sent with sign-in requests. */
interface DeviceInfoSource {
    fun current(): DeviceInfo
}
