/*
 * Serializable holder for the biometric flag; it defaults to disabled.
 */
package com.brivofen.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class BiometricSettings(
    val isBiometricEnabled: Boolean = false,
)
