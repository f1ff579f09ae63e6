package com.brivofen.data.storage

import kotlinx.serialization.Serializable

/** On-disk shape of a [SecureFileVault]. */
@Serializable
internal data class SecureVaultFile(
    val values: Map<String, String> = emptyMap(),
)
