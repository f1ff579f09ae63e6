package com.brivofen.data.storage

/**
 * Byte transform a [SecureFileVault] applies to its document on the way to and from disk.
 *
 * This is the whole difference between [WindowsSecureStore]'s protected file and its
 * plaintext fallback — both are the same JSON shape.
 */
internal interface VaultCodec {
    /**
     * decode(encode(x)) must equal x. Failures must be IOException, which the vault treats as not
     * persisted or unreadable.
     */
    fun encode(plain: ByteArray): ByteArray
    fun decode(stored: ByteArray): ByteArray

    /** The document is the bytes. Used by the unencrypted fallback. */
    object Plaintext : VaultCodec {
        override fun encode(plain: ByteArray): ByteArray = plain
        override fun decode(stored: ByteArray): ByteArray = stored
    }
}
