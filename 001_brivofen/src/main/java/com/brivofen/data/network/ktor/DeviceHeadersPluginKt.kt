/*
 * Ktor client plugin that stamps each outgoing request with device, app-version and request-id
 * headers, all filtered to header-safe characters.
 */
package com.brivofen.data.network.ktor

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

val DeviceHeadersPlugin: ClientPlugin<DeviceHeadersPluginConfig> =
    createClientPlugin("DeviceHeadersPlugin", ::DeviceHeadersPluginConfig) {
        val metadata = pluginConfig.deviceMetadata

        onRequest { request, _ ->
            request.headers.append("X-Device-Id", metadata.deviceId().headerSafe())
            request.headers.append("X-Device-Name", metadata.deviceName().headerSafe())
            request.headers.append("X-Device-OS", metadata.deviceOs().headerSafe())
            request.headers.append("X-App-Version", metadata.appVersion().headerSafe())
            // A 36-character UUID becomes 32 hex characters once hyphens are removed.
            request.headers.append("X-Request-ID", metadata.newRequestId().filterNot { it == '-' }.headerSafe())
        }
    }

/**
 * Keeps tab and ASCII 0x20–0x7E; other characters are dropped, not replaced.
 */
private fun String.headerSafe(): String =
    filter { char -> char == '\t' || char in ' '..'~' }
