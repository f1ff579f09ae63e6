/*
 * Builds bridge configurations for the prod and dev environments from pinned base64url signing
 * keys and a manifest URL derived from the environment name. forEnv picks the key set and URL for
 * an environment. forApiBaseUrl first maps an API host to an environment. decodeKeys drops every
 * malformed key before it reaches S3BridgeConfig, where an empty result leaves the bridge
 * disabled.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.http.Url
import kotlin.io.encoding.Base64

object S3BridgeDefaults {

    /**
     * Закреплённые публичные ключи подписи манифеста (base64url) для prod.
     */
    private val PROD_MANIFEST_SIGNING_KEYS_B64URL: Map<String, String> = mapOf(
        "m1" to "4Fqf5EbZOYbbGlQubjn26cK1lWvjrPFC-892t8zbGl0",
    )

    private val DEV_MANIFEST_SIGNING_KEYS_B64URL: Map<String, String> = mapOf(
        "m1" to "k6Z1xWKw6q4ljGkjSRbkJ4XE2qjBgi0BUoQLbv6ec4M",
    )

    /** Значение [S3BridgeConfig.forceOnly] по умолчанию. */
    const val FORCE_S3_ONLY: Boolean = false

    private const val PROD_API_HOST = "vpn-service.example"
    private const val DEV_API_HOST = "dev.vpn-service.example"

    fun manifestUrl(env: String): String =
        "https://bridge-$env-pub.storage.example/bootstrap/manifest.json"

    fun forEnv(dev: Boolean, forceOnly: Boolean = FORCE_S3_ONLY): S3BridgeConfig {
        val env = if (dev) "dev" else "prod"
        val keys = if (dev) DEV_MANIFEST_SIGNING_KEYS_B64URL else PROD_MANIFEST_SIGNING_KEYS_B64URL
        return S3BridgeConfig(
            env = env,
            manifestUrl = manifestUrl(env),
            manifestSigningKeys = decodeKeys(keys),
            forceOnly = forceOnly,
        )
    }

    /**
     * Сопоставляет API-base-URL клиента с конфигом моста. Прод-хост -> прод,
     * дев-хост -> дев, любой другой или нераспарсенный URL -> `null`.
     */
    fun forApiBaseUrl(apiBaseUrl: String, forceOnly: Boolean = FORCE_S3_ONLY): S3BridgeConfig? {
        // A URL that fails to parse gives a null host, which falls through to the null result.
        val host = try { Url(apiBaseUrl).host } catch (_: Throwable) { null }
        return when (host) {
            PROD_API_HOST -> forEnv(dev = false, forceOnly = forceOnly)
            DEV_API_HOST -> forEnv(dev = true, forceOnly = forceOnly)
            else -> null
        }
    }

    /**
     * Bad entries are dropped rather than failing the whole map: undecodable base64url, a blank
     * id, a length other than 32 bytes, or all-zero bytes. For example, a 31-byte key simply
     * vanishes.
     */
    internal fun decodeKeys(encoded: Map<String, String>): Map<String, ByteArray> =
        encoded.mapNotNull { (kid, b64) ->
            val bytes = runCatching {
                // The input must carry no '=' padding; padded text throws here and is dropped.
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).decode(b64)
            }.getOrNull() ?: return@mapNotNull null
            if (kid.isBlank() || bytes.size != ED25519_PUBLIC_KEY_BYTES || bytes.all { it == 0.toByte() }) {
                return@mapNotNull null
            }
            kid to bytes
        }.toMap()

    /** 32-байтный сырой открытый ключ Ed25519. */
    private const val ED25519_PUBLIC_KEY_BYTES = 32

}
