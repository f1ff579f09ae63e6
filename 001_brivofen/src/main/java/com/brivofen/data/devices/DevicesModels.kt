package com.brivofen.data.devices

/**
 * Default device limit.
 */
const val DEVICE_LIMIT: Int = 1
