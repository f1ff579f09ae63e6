/*
 * Connection details read from JSON; the remote_folder key fills remoteFolder, and a missing tls
 * or tuning block gets a default instance.
 */
package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XdriveConnectionInfo(
    val uuid: String,
    val encryption: String,
    @SerialName("remote_folder") val remoteFolder: String,
    val s3: XdriveS3Info,
    val tls: XdriveTlsInfo = XdriveTlsInfo(),
    val tuning: XdriveTuningInfo = XdriveTuningInfo()
)
