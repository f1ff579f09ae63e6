/*
 * Serializable pair of auto-connect switches, each false unless set.
 */
package com.brivofen.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class AutoConnectSettings(
    val autoConnectOnAppLaunch: Boolean = false,
    val autoConnectOnBoot: Boolean = false,
)
