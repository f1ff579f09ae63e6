package com.brivofen.data.server

import kotlinx.serialization.Serializable

// ── Disconnect response ───────────────────────────────────────────────────────

@Serializable
data class MultiHopDisconnectResponse(
    val status: String,
)
