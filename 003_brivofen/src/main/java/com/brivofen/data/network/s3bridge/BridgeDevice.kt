package com.brivofen.data.network.s3bridge

/** Отпечаток устройства и метаданные клиента. */
class BridgeDevice(
    val id: String,
    val name: String,
    val os: String,
    val appVersion: String,
)
