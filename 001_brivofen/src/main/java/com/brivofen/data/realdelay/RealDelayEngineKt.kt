@file:JvmName("RealDelayEngineKt")

package com.brivofen.data.realdelay

import com.brivofen.data.auth.web.secureRandomBytes
import com.brivofen.vpn.ConnectKeyDebug
import com.brivofen.vpn.RealDelayConfig
import kotlin.io.encoding.Base64

/** Fresh random identity for one probe. */
fun newProxyCredentials(): ProxyCredentials =
    ProxyCredentials(randomCredentialToken(), randomCredentialToken())

/**
 * 16 random bytes encode as 22 URL-safe characters without padding.
 */
private fun randomCredentialToken(): String =
    Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(secureRandomBytes(16))

/**
 * Tells a rejected outbound apart from a taken port so the two read differently.
 *
 * [unknownSummary] lets a caller name an error it knows how to describe.
 */
fun classifyCoreStart(
    text: String,
    log: (String) -> Unit,
    unknownSummary: String = "unrecognised core error",
): EngineStart {
    // The refused-outbound check runs first, so text that also reads as address-in-use is reported
    // as BadOutbound.
    val rejected = RealDelayConfig.rejectedOrdinal(text)
    val result =
        when {
            rejected != null -> EngineStart.BadOutbound(rejected)
            RealDelayConfig.isAddressInUse(text) -> EngineStart.PortInUse
            // An error text that is neither: surface the text itself.
            else -> EngineStart.Failed(text)
        }
    // Failed results log the caller's unknownSummary, not the raw text; the raw text goes only to
    // the debug note.
    val summary =
        when (result) {
            is EngineStart.BadOutbound -> "outbound ${result.ordinal} refused"
            EngineStart.PortInUse -> "a reserved port was taken"
            else -> unknownSummary
        }
    log("ping core did not start: $summary")
    ConnectKeyDebug.note("ping core start error", text)
    return result
}
