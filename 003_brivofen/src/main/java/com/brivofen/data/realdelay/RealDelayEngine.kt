/*
 * Supports starting the local ping core: it generates random proxy credentials and turns a core
 * start error text into an EngineStart result with a short log line.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.auth.web.secureRandomBytes
import com.brivofen.vpn.ConnectKeyDebug
import com.brivofen.vpn.RealDelayConfig

import kotlin.io.encoding.Base64

/**
 * Username and password are drawn separately, so neither can be derived from the other.
 */
fun newProxyCredentials(): ProxyCredentials = ProxyCredentials(
    user = randomCredentialToken(),
    pass = randomCredentialToken(),
)

/**
 * 16 random bytes encode to 22 URL-safe Base64 characters without padding.
 */
private fun randomCredentialToken(): String =
    Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(secureRandomBytes(16))

/**
 * Classifies a ping core start failure, logs a short summary and, when allowed,
 * records the raw error text for debugging.
 */
fun classifyCoreStart(
    text: String,
    log: (String) -> Unit,
    unknownSummary: String = "unrecognised core error",
    debugDetailsAllowed: Boolean = true,
): EngineStart {
    val ordinal = RealDelayConfig.rejectedOrdinal(text)
    // The order matters: text that names a rejected outbound is classified as BadOutbound even if
    // it also reports an address in use.
    val start = when {
        ordinal != null -> EngineStart.BadOutbound(ordinal)
        RealDelayConfig.isAddressInUse(text) -> EngineStart.PortInUse
        else -> EngineStart.Failed(text)
    }
    val summary = when (start) {
        is EngineStart.BadOutbound -> "outbound ${start.ordinal} refused"
        EngineStart.PortInUse -> "a reserved port was taken"
        else -> unknownSummary
    }
    // Only the fixed summary is logged here, never the raw text.
    log("ping core did not start: $summary")
    // Raw error text only when debug details are allowed.
    if (debugDetailsAllowed) ConnectKeyDebug.note("ping core start error", text)
    return start
}
