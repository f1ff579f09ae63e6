package com.brivofen.data.openflux

import com.brivofen.crypto.decodeBase64UrlOrNull
import com.brivofen.data.network.networkJson
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Opaque transfer-link decoder. Decodes the `openflux://v1/<b64url>` blob into
 * the channel config. The blob is **DEFLATE-compressed raw JSON** (raw deflate,
 * no header), so the payload must be inflated before JSON-decoding. Any invalid
 * or unusable payload returns null.
 */
object OpenFluxLink {
    private const val PREFIX = "openflux://v1/"

    // Cap decompressed size so a hostile link can't balloon memory (zip-bomb guard).
    private const val MAX_INFLATED_BYTES = 64 * 1024

    /**
     * runCatching turns any Base64, inflate or JSON exception into null. The inner `return null`
     * exits decode directly.
     */
    fun decode(link: String): OpenFluxChannelConfig? = runCatching {
        val trimmed = link.trim()
        if (!trimmed.startsWith(PREFIX)) return null
        val payload = trimmed.removePrefix(PREFIX)
        val raw = decodeBase64UrlOrNull(payload) ?: return null
        // Inflate (raw deflate, no header).
        val plain = inflateRaw(raw) ?: return null
        val config = networkJson.decodeFromString(OpenFluxChannelConfig.serializer(), plain.decodeToString())
        config.takeIf { it.isUsable() }
    }.getOrNull()

    /**
     * Decompress a raw-deflate stream. Returns null if it would inflate beyond
     * [MAX_INFLATED_BYTES]; throws if it isn't valid deflate data.
     */
    private fun inflateRaw(input: ByteArray): ByteArray? {
        val inflater = Inflater(/* nowrap = */ true) // no zlib header
        return try {
            inflater.setInput(input)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                // Zero bytes while needing input means the data ran out before the stream ended.
                // Breaking stops an endless loop and keeps the partial output.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // Truncated/invalid stream.
                    break
                }
                out.write(buffer, 0, n)
                // This is checked after each write, so at most one 1024-byte chunk passes the cap
                // before rejection.
                if (out.size() > MAX_INFLATED_BYTES) return null
            }
            out.toByteArray()
        } finally {
            // This frees native zlib memory on every path, including the early return.
            inflater.end()
        }
    }
}
