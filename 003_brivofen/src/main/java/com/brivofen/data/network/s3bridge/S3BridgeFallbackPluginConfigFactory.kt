/*
 * Supplies a new default plugin configuration each time it is invoked.
 */
package com.brivofen.data.network.s3bridge

internal object S3BridgeFallbackPluginConfigFactory : () -> S3BridgeFallbackPluginConfig {
    override fun invoke(): S3BridgeFallbackPluginConfig = S3BridgeFallbackPluginConfig()
}
