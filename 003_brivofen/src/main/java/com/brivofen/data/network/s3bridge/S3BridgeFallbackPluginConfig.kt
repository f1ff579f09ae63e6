/*
 * Holds the plugin's one mutable setting, a transport that starts out null.
 */
package com.brivofen.data.network.s3bridge

/**
 * Plugin configuration; [transport] may be replaced before the plugin is installed.
 */
class S3BridgeFallbackPluginConfig internal constructor() {
    var transport: S3BridgeTransport? = null
}
