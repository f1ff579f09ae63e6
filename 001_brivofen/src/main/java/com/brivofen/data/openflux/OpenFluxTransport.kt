package com.brivofen.data.openflux

import kotlinx.serialization.Serializable

/**
 * One relay transport entry.
 *
 * ```json
 * { "type": "telemost" | "mailru" | "direct",
 *   "url":  "https://telemost.yandex.ru/j/<id>",
 *   "priority": 10,
 *   "dial": "host:port" }
 * ```
 *
 * Only the fields meaningful for the transport are used: `url` for
 * the Telemost/Mail.ru bearers, `dial` for the direct case.
 * Every field has a default, so rows with missing fields still parse;
 * unknown transport types are rejected by [isUsable].
 */
@Serializable
data class OpenFluxTransport(
    val type: String = "",
    val url: String? = null,
    val priority: Int = 0,
    val dial: String? = null,
) {
    /** True when this row carries enough to actually attempt a connect. */
    val isUsable: Boolean
        get() = when (type) {
            // Bearer rows need a non-blank url; dial is ignored for them.
            TYPE_TELEMOST, TYPE_MAILRU -> !url.isNullOrBlank()
            // Direct rows need a non-blank dial, whatever url holds.
            TYPE_DIRECT -> !dial.isNullOrBlank()
            else -> false
        }

    /**
     * Type matching is exact and case-sensitive, so "Direct" or "MAILRU" is unusable.
     */
    companion object {
        const val TYPE_TELEMOST = "telemost"
        const val TYPE_MAILRU = "mailru"
        const val TYPE_DIRECT = "direct"
    }
}
