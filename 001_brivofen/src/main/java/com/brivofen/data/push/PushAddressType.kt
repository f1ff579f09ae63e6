package com.brivofen.data.push

/**
 * Which push provider family minted an address.
 *
 * @property wire The on-the-wire `type` string (`fcm_fid`, `fcm_token`,
 * `apns_token`) sent to the backend.
 */
enum class PushAddressType(val wire: String) {
    /** FCM Firebase Installation ID. */
    FCM_FID("fcm_fid"),

    /** FCM registration token. */
    FCM_TOKEN("fcm_token"),

    /** Apple Push Notification service device token. */
    APNS_TOKEN("apns_token"),
}
