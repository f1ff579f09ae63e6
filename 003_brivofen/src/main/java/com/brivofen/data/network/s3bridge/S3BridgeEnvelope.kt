/*
 * Builds and opens the fixed-size encrypted envelopes of the S3 bridge protocol. A request is
 * padded to a constant plaintext size, sealed with HPKE under the recipient key, and prefixed with
 * a 7-byte header. The seal also exports a response secret and a response name. A response is
 * opened by deriving an AES-GCM key and nonce from that secret, the encapsulated key and the
 * response's leading nonce, then unpadded by the same length-prefix rule.
 */
package com.brivofen.data.network.s3bridge

object S3BridgeEnvelope {

    /**
     * Masks a sign-extended byte down to 0..255 when readU32 widens it to Int.
     */
    private val BYTE_MASK = 0xFF
    private val SHIFT_8 = 8
    private val SHIFT_16 = 16
    private val SHIFT_24 = 24

    const val KEM_X25519_HKDF_SHA256 = 32
    const val KDF_HKDF_SHA256 = 1
    const val AEAD_AES_256_GCM = 2

    /**
     * One key-id byte plus three big-endian u16 suite ids, as built by header.
     */
    const val HEADER_LENGTH = 7
    const val ENC_LENGTH = 32
    const val TAG_LENGTH = 16
    const val REQUEST_SIZE = 16_384
    /**
     * 16384 - 7 - 32 - 16 = 16329 bytes, so the header, the encapsulated key and the sealed
     * plaintext with its GCM tag fill exactly one request object.
     */
    const val PLAINTEXT_SIZE = REQUEST_SIZE - HEADER_LENGTH - ENC_LENGTH - TAG_LENGTH

    const val LENGTH_PREFIX = 4
    /**
     * 16329 - 4 = 16325 bytes of JSON at most, which leaves room for the length prefix.
     */
    const val MAX_REQUEST_JSON = PLAINTEXT_SIZE - LENGTH_PREFIX

    /**
     * Also the required length of the second HPKE export, which becomes the response name.
     */
    const val RESPONSE_NONCE_LENGTH = 32
    private const val RESPONSE_KEY_LENGTH = 32
    private const val RESPONSE_AEAD_NONCE_LENGTH = 12
    private const val EXPORT_LENGTH = 32
    const val MAX_RESPONSE_OBJECT = 4_194_864

    private const val LABEL_REQUEST = "vaultvpn-s3-bridge/1 request"
    private const val LABEL_RESPONSE = "vaultvpn-s3-bridge/1 response"
    private const val LABEL_RESPONSE_NAME = "vaultvpn-s3-bridge/1 response name"
    /**
     * The key id is written as a single byte, so it must fit in 0..255.
     */
    private const val KEY_ID_MAX = 0xFF

    fun header(keyId: Int): ByteArray {
        require(keyId in 0..KEY_ID_MAX) { "key_id out of range" }
        return byteArrayOf(keyId.toByte()) +
            u16(KEM_X25519_HKDF_SHA256) + u16(KDF_HKDF_SHA256) + u16(AEAD_AES_256_GCM)
    }

    /**
     * Binds the header into the HPKE context: the label bytes, a zero separator, then the 7 header
     * bytes.
     */
    fun requestInfo(header: ByteArray): ByteArray =
        LABEL_REQUEST.encodeToByteArray() + byteArrayOf(0) + header

    /**
     * Example: a 5-byte JSON gives 00 00 00 05, then the 5 bytes, then zeros up to 16329 bytes, so
     * every request has the same size.
     */
    fun padRequest(json: ByteArray): ByteArray {
        if (json.size > MAX_REQUEST_JSON) throw S3BridgeRequestTooLargeException(json.size)
        val plaintext = ByteArray(PLAINTEXT_SIZE)
        u32(json.size).copyInto(plaintext, 0)
        json.copyInto(plaintext, LENGTH_PREFIX)
        return plaintext
    }

    /**
     * Returns null instead of throwing when the input is too short, the length is negative or past
     * the end, or any byte after the payload is nonzero.
     */
    fun unpad(plaintext: ByteArray): ByteArray? {
        if (plaintext.size < LENGTH_PREFIX) return null
        val length = readU32(plaintext)
        // readU32 gives a negative Int when the top bit of the prefix is set, which is why there
        // is a lower bound.
        if (length < 0 || length > plaintext.size - LENGTH_PREFIX) return null
        val end = LENGTH_PREFIX + length
        for (i in end until plaintext.size) {
            if (plaintext[i] != 0.toByte()) return null
        }
        return plaintext.copyOfRange(LENGTH_PREFIX, end)
    }

    /**
     * Builds the request object and the response key name.
     */
    fun sealRequest(
        crypto: S3BridgeCrypto,
        keyId: Int,
        recipientPublicKey: ByteArray,
        json: ByteArray,
    ): SealedRequest {
        // Throws S3BridgeRequestTooLargeException before any crypto work if the JSON exceeds 16325
        // bytes.
        val plaintext = padRequest(json)
        val header = header(keyId)
        val sealed = crypto.hpkeSealBase(
            recipientPublicKey = recipientPublicKey,
            info = requestInfo(header),
            plaintext = plaintext,
            exportContexts = listOf(
                LABEL_RESPONSE.encodeToByteArray(),
                LABEL_RESPONSE_NAME.encodeToByteArray(),
            ),
            exportLength = EXPORT_LENGTH,
        )
        // The exports follow the order of exportContexts: index 0 is the response secret and index
        // 1 is the response name.
        val secret = sealed.exports.getOrNull(0)
        val name = sealed.exports.getOrNull(1)
        if (sealed.encapsulatedKey.size != ENC_LENGTH || secret == null || secret.size != RESPONSE_KEY_LENGTH
            || name == null || name.size != RESPONSE_NONCE_LENGTH
        ) {
            throw S3BridgeCryptoException("HPKE produced an unexpected shape")
        }
        // 7 header bytes + 32 encapsulated-key bytes + 16345 ciphertext bytes (16329 of plaintext
        // plus a 16-byte tag) = 16384.
        val requestObject = header + sealed.encapsulatedKey + sealed.ciphertext
        if (requestObject.size != REQUEST_SIZE) throw S3BridgeCryptoException("request object is not 16384 bytes")
        // The caller keeps responseSecret and encapsulatedKey to pass to openResponse later.
        return SealedRequest(
            requestObject = requestObject,
            responseName = name.toHexString(),
            responseSecret = secret,
            encapsulatedKey = sealed.encapsulatedKey,
        )
    }

    /** Decrypts a v1 response object against the pending request's secrets. */
    fun openResponse(
        crypto: S3BridgeCrypto,
        secret: ByteArray,
        encapsulatedKey: ByteArray,
        responseObject: ByteArray,
    ): ByteArray? {
        // Objects under 48 bytes can't hold the nonce and a GCM tag, and oversized ones are
        // refused before any work is done.
        if (responseObject.size < RESPONSE_NONCE_LENGTH + TAG_LENGTH ||
            responseObject.size > MAX_RESPONSE_OBJECT
        ) return null
        val salt = responseObject.copyOfRange(0, RESPONSE_NONCE_LENGTH)
        // The salt is the encapsulated key followed by the response nonce, so the derived keys
        // depend on both the request and this response.
        val prk = crypto.hkdfSha256Extract(salt = encapsulatedKey + salt, ikm = secret)
        val key = crypto.hkdfSha256Expand(
            prk = prk,
            info = "key".encodeToByteArray(),
            length = RESPONSE_KEY_LENGTH,
        )
        val nonce = crypto.hkdfSha256Expand(
            prk = prk,
            info = "nonce".encodeToByteArray(),
            length = RESPONSE_AEAD_NONCE_LENGTH,
        )
        // The ciphertext and its tag start after the 32-byte nonce. A failed open and bad padding
        // both give null.
        return crypto.aes256GcmOpen(key, nonce, responseObject.copyOfRange(RESPONSE_NONCE_LENGTH, responseObject.size))
            ?.let { unpad(it) }
    }

    /**
     * Writes big-endian and keeps only the low 16 bits of value.
     */
    private fun u16(value: Int): ByteArray =
        byteArrayOf((value shr SHIFT_8).toByte(), value.toByte())

    private fun u32(value: Int): ByteArray = byteArrayOf(
        (value shr SHIFT_24).toByte(),
        (value shr SHIFT_16).toByte(),
        (value shr SHIFT_8).toByte(),
        value.toByte(),
    )

    /**
     * Reads the first four bytes big-endian. The caller checks the size first.
     */
    private fun readU32(bytes: ByteArray): Int {
        var value = 0
        for (i in 0 until LENGTH_PREFIX) {
            value = (value shl SHIFT_8) or (bytes[i].toInt() and BYTE_MASK)
        }
        return value
    }
}
