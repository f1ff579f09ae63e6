package com.brivofen.data.push

/**
 * One push, already parsed, with optional display text, channel and tag.
 */
data class PushMessage(
    val payload: PushPayload,
    val title: String? = null,
    val body: String? = null,
    val channelId: String? = null,
    val tag: String? = null,
)
