/*
 * Checks a signed manifest in two stages: authenticate parses the JSON envelope, picks a public
 * key by kid and verifies an Ed25519 signature over the context-prefixed payload bytes. Only after
 * that does verify decode the payload and apply policy checks. Every failure becomes a short
 * reason string, so callers get either Rejected(reason) or Accepted with the payload and its first
 * usable key.
 */
package com.brivofen.data.network.s3bridge

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

/**
 * 解析 / 校验签名 manifest。
 */
internal object S3BridgeManifests {

    /** 域分离常量: 签名串 = 这串 UTF-8 字节, 再拼一字节 0, 再拼 payload 的原始字节。 */
    private const val SIGN_CONTEXT: String = "vaultvpn-s3-bridge/1 manifest"
    private const val PUBLIC_KEY_BYTES = 32

    /**
     * Signer and verifier must build the same bytes; for payload [0x7B] the result is the
     * context's UTF-8 bytes, then 0x00, then 0x7B.
     */
    fun signingInput(payload: ByteArray): ByteArray =
        SIGN_CONTEXT.encodeToByteArray() + byteArrayOf(0) + payload

    fun verify(
        crypto: S3BridgeCrypto,
        manifestObject: String,
        config: S3BridgeConfig,
        nowEpochSeconds: Long?,
        minSeq: Long,
    ): ManifestVerdict {
        // Payload JSON is parsed only after the signature passes; envelope failures pass their
        // reason through unchanged.
        val payloadBytes = when (val auth = authenticate(crypto, manifestObject, config.manifestSigningKeys)) {
            is Authenticated.Payload -> auth.bytes
            is Authenticated.Refused -> return ManifestVerdict.Rejected(auth.reason)
        }
        val payload = runCatching {
            json.decodeFromString(ManifestPayload.serializer(), payloadBytes.decodeToString())
        }.getOrElse { return ManifestVerdict.Rejected("payload_json") }

        // Checks run in order and the first match wins; with a null clock the payload's own
        // serverTime is compared to expiresAt, and seq equal to minSeq still passes.
        val refusal = when {
            payload.v != PROTOCOL_VERSION -> "payload_version"
            payload.env != config.env -> "env"
            (nowEpochSeconds ?: payload.serverTime) > payload.expiresAt -> "expired"
            payload.seq < minSeq -> "rollback"
            payload.requestSize != 16384 -> "request_size"
            else -> null
        }
        if (refusal != null) return ManifestVerdict.Rejected(refusal)

        // Entries that fail usableKey are skipped rather than fatal; the first acceptable one in
        // list order is chosen.
        val key = payload.keys.firstNotNullOfOrNull { usableKey(it) }
            ?: return ManifestVerdict.Rejected("no_key")

        return ManifestVerdict.Accepted(payload, key)
    }

    /** 解析外壳、版本、kid 命中、验签; 返回通过验签的 payload 字节或拒绝原因。 */
    private fun authenticate(
        crypto: S3BridgeCrypto,
        manifestObject: String,
        signingKeys: Map<String, ByteArray>,
    ): Authenticated {
        val manifest = runCatching { json.decodeFromString(SignedManifest.serializer(), manifestObject) }
            .getOrElse { return Authenticated.Refused("json") }
        if (manifest.v != PROTOCOL_VERSION) return Authenticated.Refused("version")
        // An unknown kid is refused before any Base64 decoding or signature work.
        val publicKey = signingKeys[manifest.kid] ?: return Authenticated.Refused("kid")
        val payloadBytes = decode(manifest.payload) ?: return Authenticated.Refused("payload_encoding")
        val signature = decode(manifest.sig) ?: return Authenticated.Refused("sig_encoding")
        if (!crypto.ed25519Verify(publicKey, signingInput(payloadBytes), signature)) {
            return Authenticated.Refused("signature")
        }
        return Authenticated.Payload(payloadBytes)
    }

    private sealed interface Authenticated {
        class Payload(val bytes: ByteArray) : Authenticated
        class Refused(val reason: String) : Authenticated
    }

    /** keyId 在 0..255、套件 id 为 kem 32 / kdf 1 / aead 2 且公钥为 32 字节时可用, 否则返回 null。 */
    private fun usableKey(key: ManifestKey): UsableKey? {
        if (key.keyId !in 0..255) return null
        if (key.kem != 32 || key.kdf != 1 || key.aead != 2) return null
        val raw = decode(key.pk) ?: return null
        if (raw.size != PUBLIC_KEY_BYTES) return null
        return UsableKey(key.keyId, raw)
    }

    /**
     * Any decoding exception, including padding characters, which ABSENT prohibits, becomes null.
     */
    private fun decode(value: String): ByteArray? = runCatching { base64Url.decode(value) }.getOrNull()

    private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
    /**
     * Unknown fields are ignored, and coerceInputValues replaces invalid values for fields that
     * have defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
}
