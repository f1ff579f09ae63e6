package com.brivofen.data.realdelay

/** Proxy username/password credentials. */
data class ProxyCredentials(val user: String, val pass: String) {
    // Redacted so the secret never appears in a log line.
    override fun toString() = "ProxyCredentials(<redacted>)"
}
