/*
 * Holds a push registration request with the user, device and time it was last confirmed, and
 * decides whether that confirmation still covers a new request.
 */
package com.brivofen.data.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null userId matches only another null userId, and the age check is strict, so a record
 * confirmed at 0 no longer confirms at 604800000.
 */
@Serializable
internal data class PushRegistrationRecord(
    @SerialName("body") val body: PushRegistrationRequest,
    @SerialName("user_id") val userId: String?,
    @SerialName("device_id") val deviceId: String,
    @SerialName("confirmed_at_millis") val confirmedAtMillis: Long,
) {
    // A confirmation stays fresh for seven days (604800000 ms).
    fun confirms(
        body: PushRegistrationRequest,
        userId: String?,
        deviceId: String,
        nowMillis: Long,
    ): Boolean = this.body == body &&
        this.userId == userId &&
        this.deviceId == deviceId &&
        nowMillis - confirmedAtMillis < 604800000L
}
