/*
 * Serializable cleanup result whose ok flag reads false when the field is absent.
 */
package com.brivofen.data.devices

import kotlinx.serialization.Serializable

@Serializable
data class LimitCleanupData(
    val ok: Boolean = false,
)
