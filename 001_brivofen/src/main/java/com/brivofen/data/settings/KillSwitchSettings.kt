package com.brivofen.data.settings

import kotlinx.serialization.Serializable

/**
 * User preference for the kill switch. The field has a default, so a
 * serialized form without it decodes as disabled.
 */
@Serializable
data class KillSwitchSettings(
    val isKillSwitchEnabled: Boolean = false,
)
