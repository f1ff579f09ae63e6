/*
 * Holds one environment's bridge settings; the bridge is enabled only when at least one signing
 * key exists.
 */
package com.brivofen.data.network.s3bridge

/** Конфигурация моста для одного окружения. */
class S3BridgeConfig(
    val env: String,
    val manifestUrl: String,
    val manifestSigningKeys: Map<String, ByteArray>,
    val forceOnly: Boolean = false,
) {
    val enabled: Boolean get() = manifestSigningKeys.isNotEmpty()
}
