package com.brivofen.data.server

/**
 * Result of a connect attempt; [wire] is the value sent over the wire.
 */
enum class ConnectOutcome(val wire: String) {
    /**
     * Each wire string is the value sent. CONFIG_ERROR, CANCEL and SKIPPED are failures, but
     * isNodeEvidence does not count them against the node.
     */
    CONNECTED("connected"),
    TIMEOUT("timeout"),
    STALL("stall"),
    REFUSED("refused"),
    PROTO_ERROR("proto_error"),
    CONFIG_ERROR("config_error"),
    CANCEL("cancel"),
    SKIPPED("skipped");

    /** Outcomes that count as evidence against the node itself. */
    fun isNodeEvidence(): Boolean =
        this == TIMEOUT || this == STALL || this == REFUSED || this == PROTO_ERROR

    companion object {
        private val PROTO_MARKERS = listOf(
            "tls",
            "handshake",
            "certificate",
            "x509",
            "malformed",
            "unexpected",
            "unsupported",
            "protocol error",
            "invalid response",
            "parse",
        )

        /**
         * Maps a probe failure message to [PROTO_ERROR] when it mentions a
         * protocol-level marker, otherwise to [REFUSED].
         */
        fun classifyProbeFailure(message: String?): ConnectOutcome {
            // A null message matches no marker and yields REFUSED.
            val text = message?.lowercase() ?: ""
            // This is a case-insensitive substring test, so "TLS handshake failed" yields
            // PROTO_ERROR.
            return if (PROTO_MARKERS.any { text.contains(it) }) PROTO_ERROR else REFUSED
        }
    }
}
