package com.brivofen.data.push

/**
 * The client-OS environment sent alongside the push address when registering.
 */
data class PushEnvironment(
    val platform: PushPlatform,
    val appId: String,
    val formFactor: PushFormFactor,
    val locale: String,
    val utcOffsetMinutes: Int,
    val appVersion: String?,
    val permission: PushPermission,
    /** `channelId -> enabled`. */
    val osChannels: Map<String, Boolean>?,
    val apnsEnvironment: PushApnsEnvironment? = null,
    val fcmProjectId: String? = null,
)
