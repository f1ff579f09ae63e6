package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Envelope for the install-code list response ({ data: [...] }). */
@Serializable
data class InstallCodeListResponse(
    @SerialName("data") val data: List<InstallCodeSummary>?,
)
