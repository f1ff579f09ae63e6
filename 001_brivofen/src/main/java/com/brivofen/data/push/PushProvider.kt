package com.brivofen.data.push

/**
 * Which push service delivers to the registration.
 */
enum class PushProvider(val wire: String) {
    /**
     * The wire string is sent as the registration provider field.
     */
    FCM("fcm"),
    APNS("apns"),
}
