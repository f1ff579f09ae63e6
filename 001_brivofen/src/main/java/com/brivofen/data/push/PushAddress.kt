package com.brivofen.data.push

/**
 * The push address: an opaque routing token the backend sends to.
 *
 * @property value The token string exactly as the provider issued it.
 * @property type Which provider family minted it.
 */
data class PushAddress(
    val value: String,
    val type: PushAddressType,
) {
    /** Convenience: the provider this address belongs to. */
    val provider: PushProvider
        get() = when (type) {
            // The when covers every type, so a new PushAddressType will not compile until it is
            // given a provider here.
            PushAddressType.FCM_FID, PushAddressType.FCM_TOKEN -> PushProvider.FCM
            PushAddressType.APNS_TOKEN -> PushProvider.APNS
        }
}
