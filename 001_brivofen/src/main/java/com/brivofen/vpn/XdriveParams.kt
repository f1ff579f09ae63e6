package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions

/**
 * Parameters for the "xdrive" mode, which carries the tunnel over S3-compatible object storage.
 *
 * - [tlsServerName] — the name the S3's cert is verified against; blank to use the real host.
 * - [pinnedCertSha256] — an optional leaf-cert SHA-256 pin; null when not pinned.
 */
data class XdriveParams(
    val uuid: String,
    val encryption: String,
    val s3Endpoint: String,
    val s3Region: String,
    val s3Bucket: String,
    val s3AccessKey: String,
    val s3SecretKey: String,
    val remoteFolder: String,
    val tlsServerName: String = "",
    val pinnedCertSha256: String? = null,
    // Tuning values (0 = unset).
    val segmentBytes: Int = 0,
    val pollIntervalMs: Int = 0,
    val maxPollIntervalMs: Int = 0,
    val concurrency: Int = 0,
    val sessionTtlSeconds: Int = 0,
    /** Optional DNS options; null when absent. */
    val dnsOptions: DnsOptions? = null,
) {
    /** Bare host of [s3Endpoint], without scheme, path or port. */
    val s3Host: String get() = s3Endpoint.substringAfter("://").substringBefore('/').substringBefore(':')

    /**
     * The hostname to verify the S3's cert against: [tlsServerName], or [s3Host] when it is blank.
     */
    val effectiveServerName: String get() = tlsServerName.ifBlank { s3Host }
}
