/*
 * Implements the bridge's crypto primitives on the JVM: HPKE base-mode sealing with exported
 * secrets, HKDF-SHA256 extract and expand, AES-GCM opening and Ed25519 verification. HPKE and HKDF
 * run through BouncyCastle inside bcCall, which turns library errors into S3BridgeCryptoException.
 * AES-GCM uses the JCA cipher and returns null on a bad tag. Ed25519 returns false on any
 * mismatch.
 */
package com.brivofen.data.network.s3bridge

import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.CryptoException
import org.bouncycastle.crypto.DataLengthException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

public class JvmS3BridgeCrypto : S3BridgeCrypto {
    // Base mode, DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, AES-256-GCM.
    private fun hpke(): HPKE = HPKE(
        0.toByte(),
        32.toShort(),
        1.toShort(),
        2.toShort(),
    )

    override fun hpkeSealBase(
        recipientPublicKey: ByteArray,
        info: ByteArray,
        plaintext: ByteArray,
        exportContexts: List<ByteArray>,
        exportLength: Int,
    ): HpkeSealed = bcCall("hpke") {
        val hpke = hpke()
        // Sender setup makes a fresh ephemeral key pair, so sealing the same plaintext twice gives
        // different encapsulated keys and ciphertexts.
        val suite = hpke.setupBaseS(hpke.deserializePublicKey(recipientPublicKey), info)
        // Empty associated data: only info binds context, so the recipient must open with empty
        // AAD too.
        val ciphertext = suite.seal(ByteArray(0), plaintext)
        HpkeSealed(
            encapsulatedKey = suite.encapsulation,
            ciphertext = ciphertext,
            exports = exportContexts.map { suite.export(it, exportLength) },
        )
    }

    override fun hkdfSha256Extract(salt: ByteArray, ikm: ByteArray): ByteArray = bcCall("hkdf") {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // The PRK is 32 bytes, the SHA-256 output size, whatever the lengths of salt and ikm.
        hkdf.extractPRK(salt, ikm)
    }

    override fun hkdfSha256Expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray = bcCall("hkdf") {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // skipExtract uses prk directly as the extracted key, so pass the output of
        // hkdfSha256Extract, not raw key material.
        hkdf.init(HKDFParameters.skipExtractParameters(prk, info))
        val out = ByteArray(length)
        // HKDF-SHA256 gives at most 255 * 32 = 8160 bytes; a larger length makes BouncyCastle
        // throw DataLengthException, which bcCall wraps.
        hkdf.generateBytes(out, 0, length)
        out
    }

    override fun aes256GcmOpen(
        key: ByteArray,
        nonce: ByteArray,
        ciphertextWithTag: ByteArray,
    ): ByteArray? = try {
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, AES),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        // doFinal checks the 16-byte tag at the end before returning plaintext; for example, 100
        // input bytes give 84 plaintext bytes.
        cipher.doFinal(ciphertextWithTag)
    } catch (_: AEADBadTagException) {
        // null, not throw: a non-authenticating open has no plaintext and must never leak one.
        null
    } catch (e: GeneralSecurityException) {
        // Other failures, such as an unusable key or nonce, are errors rather than a forgery, so
        // they throw.
        throw S3BridgeCryptoException("aes-gcm", e)
    }

    override fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32) return false  // Ed25519 public keys are exactly 32 bytes
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(message, 0, message.size)
        return verifier.verifySignature(signature)
    }

    /** Wraps BouncyCastle CryptoException, DataLengthException and IllegalArgumentException
     *  in a single [S3BridgeCryptoException] tagged with [op]. */
    private inline fun <T> bcCall(op: String, block: () -> T): T = try {
        block()
    } catch (e: CryptoException) {
        throw S3BridgeCryptoException(op, e)
    } catch (e: DataLengthException) {
        throw S3BridgeCryptoException(op, e)
    } catch (e: IllegalArgumentException) {
        throw S3BridgeCryptoException(op, e)
    }

    private companion object {
        const val AES_GCM = "AES/GCM/NoPadding"
        const val AES = "AES"
        const val GCM_TAG_BITS = 128
    }
}
