package com.brivofen.data.server

/**
 * Lenient parse: null, blank and `free` map to free; any value outside the
 * known tiers is treated as premium.
 */
fun parseServerTier(raw: String?): ServerTier = when (raw?.trim()?.lowercase()) {
    // Input is trimmed and lowercased first, so " Free " parses as FREE.
    null, "", "free" -> ServerTier.FREE
    "whitelist" -> ServerTier.WHITELIST
    "premium" -> ServerTier.PREMIUM
    else -> ServerTier.PREMIUM
}
