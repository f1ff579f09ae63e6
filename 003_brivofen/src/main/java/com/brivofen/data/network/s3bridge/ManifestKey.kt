/*
 * Serializable record of key_id, kem, kdf, aead and pk.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults, so keyId becomes -1.
 */
@Serializable
class ManifestKey(
    @SerialName("key_id") val keyId: Int = -1,
    val kem: Int = 0,
    val kdf: Int = 0,
    val aead: Int = 0,
    val pk: String = "",
)
