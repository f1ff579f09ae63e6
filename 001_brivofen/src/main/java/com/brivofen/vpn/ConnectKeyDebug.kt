package com.brivofen.vpn

/**
 * Debug dumps of connect keys and built core configs. Off unless [enabled] is set, since the
 * dumps carry credentials.
 */
object ConnectKeyDebug {
    @Volatile
    var enabled: Boolean = false

    fun dumpBackendConfig(config: Any) = note("backend config", config.toString())

    fun dumpKey(kind: String, params: Any, entry: Any?) = note("$kind key", "$params entry=$entry")

    fun dumpConfig(kind: String, config: String) = note("$kind config", config)

    fun note(label: String, text: String) {
        if (enabled) println("[connect-key] $label: $text")
    }
}
