package com.brivofen.data.network.s3bridge

/**
 * Узкий контракт платформенного слоя для криптографических примитивов моста
 * (HPKE + HKDF + AES-GCM + Ed25519).
 */
interface S3BridgeCrypto {

    /**
     * HPKE base-mode seal: шифрует [plaintext] для [recipientPublicKey]
     * с [info] и выводит по секрету длины [exportLength] для каждого
     * из переданных [exportContexts].
     */
    fun hpkeSealBase(
        recipientPublicKey: ByteArray,
        info: ByteArray,
        plaintext: ByteArray,
        exportContexts: List<ByteArray>,
        exportLength: Int,
    ): HpkeSealed

    /** HKDF-SHA256-Extract(salt, ikm) → prk. */
    fun hkdfSha256Extract(salt: ByteArray, ikm: ByteArray): ByteArray

    /** HKDF-SHA256-Expand(prk, info, length) → okm. */
    fun hkdfSha256Expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray

    /**
     * AES-256-GCM open. Возвращает plaintext или `null`
     * при неудаче проверки тега.
     */
    fun aes256GcmOpen(
        key: ByteArray,
        nonce: ByteArray,
        ciphertextWithTag: ByteArray,
    ): ByteArray?

    /** Проверка подписи Ed25519. */
    fun ed25519Verify(
        publicKey: ByteArray,
        message: ByteArray,
        signature: ByteArray,
    ): Boolean
}
