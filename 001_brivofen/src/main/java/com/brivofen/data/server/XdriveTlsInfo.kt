package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** TLS metadata for xdrive: server name and optional pinned certificate SHA-256. */
@Serializable
data class XdriveTlsInfo(
    @SerialName("server_name") val serverName: String = "",
    @SerialName("pinned_cert_sha256") val pinnedCertSha256: String? = null,
)
