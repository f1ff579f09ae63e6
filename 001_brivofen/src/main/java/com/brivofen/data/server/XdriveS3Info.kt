package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** S3 bucket credentials + endpoint for xdrive. */
@Serializable
data class XdriveS3Info(
    val endpoint: String,
    val region: String,
    val bucket: String,
    @SerialName("access_key") val accessKey: String,
    @SerialName("secret_key") val secretKey: String,
)
