/*
 * Categories tagging each DiagnosticEntry; kotlinx serialization writes each constant by its name.
 */
package com.brivofen.data.diagnostics

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticCategory {
    /**
     * Renaming a constant changes its JSON value, so entries serialized earlier would no longer
     * decode.
     */
    APP, VPN, SERVER, NETWORK, API, AUTH, SUBSCRIPTION, CONFIG, CRASH, SUPPORT,
}
