package com.brivofen.data.realdelay

import com.brivofen.data.storage.VaultCodec

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM codec for the server key vault.
 *
 * Storage format: `iv(12 bytes) || ciphertext || tag(16 bytes)`.
 *
 * Every ciphertext is bound to [AAD], so only data written by this codec for the server-key vault
 * decrypts.
 */
internal class AesGcmVaultCodec(key: ByteArray) : VaultCodec {

    /**
     * Copied so later writes to the caller's array cannot change the key.
     */
    private val secretKey = SecretKeySpec(key.copyOf(), "AES")

    override fun encode(plain: ByteArray): ByteArray {
        return try {
            // A fresh random IV on every call, because GCM must never reuse an IV under the same
            // key.
            val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(AAD)
            // The IV goes first so decode can take it from the first 12 bytes.
            iv + cipher.doFinal(plain)
        } catch (error: GeneralSecurityException) {
            throw IOException("server key vault encryption failed", error)
        }
    }

    override fun decode(stored: ByteArray): ByteArray {
        // Under 28 bytes (12 IV + 16 tag) cannot be valid; an empty plaintext encodes to exactly
        // 28.
        if (stored.size < IV_BYTES + TAG_BITS / Byte.SIZE_BITS) {
            throw IOException("server key vault is truncated")
        }
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey,
                GCMParameterSpec(TAG_BITS, stored, 0, IV_BYTES),
            )
            cipher.updateAAD(AAD)
            // A wrong key, altered bytes or different AAD fail the tag check here and surface as
            // IOException.
            cipher.doFinal(stored, IV_BYTES, stored.size - IV_BYTES)
        } catch (error: GeneralSecurityException) {
            throw IOException("server key vault could not be decrypted", error)
        }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        /** 32 bytes, AES-256. */
        const val KEY_BYTES = 32

        /**
         * Purpose binding for the file ciphertext. Changing it strands existing vaults; treat it
         * like a storage-format version number.
         */
        private val AAD = "vaultvpn.server-keys.v1".toByteArray(Charsets.UTF_8)

        private val random = SecureRandom()
    }
}
