package com.brivofen.data.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The reported load of a single server. */
@Serializable
data class ServerLoadInfo(
    @SerialName("load_percentage") val loadPercentage: Double = 0.0,
)
