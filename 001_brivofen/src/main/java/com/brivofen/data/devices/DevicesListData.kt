/*
 * Pairs a device list with its metadata, both non-null.
 */
package com.brivofen.data.devices

data class DevicesListData(val devices: List<DeviceItem>, val meta: DevicesMeta)
