/*
 * Treats a server as address-redacted when it is locked and has no host.
 */
@file:JvmName("UnmeasurableLatencyEstimatorKt")

package com.brivofen.data.server

import com.brivofen.data.VpnServer

fun VpnServer.isAddressRedacted(): Boolean = locked && host == null
