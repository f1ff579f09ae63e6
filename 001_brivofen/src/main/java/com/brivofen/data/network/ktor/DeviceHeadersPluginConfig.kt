/*
 * Holds the metadata source; must be assigned before the plugin installs.
 */
package com.brivofen.data.network.ktor

class DeviceHeadersPluginConfig {

    lateinit var deviceMetadata: DeviceMetadata
}
