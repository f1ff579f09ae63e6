/*
 * Carries the whitelist gate flags and the pack list. The surface renders the block only when
 * offered is true, which needs enabled, eligible and a non-empty list together.
 */
package com.brivofen.data.billing.whitelist

/**
 * The whitelist lineup the branded surface renders: the gate flags and the packs.
 */
data class WhitelistPackCatalogue(
    /** The master switch; when false the whole block hides. */
    val enabled: Boolean,
    /** Whether the connection is eligible for a pack at all. */
    val eligible: Boolean,
    /** All live packs in catalogue order. */
    val packs: List<WhitelistPack>,
) {
    /**
     * OFF has both flags false and no packs, so its offered is false.
     */
    companion object {
        /** The catalogue before the first load and when the service is gated off. */
        val OFF: WhitelistPackCatalogue = WhitelistPackCatalogue(
            enabled = false,
            eligible = false,
            packs = emptyList(),
        )
    }

    /** True when there is anything to render: enabled, eligible, and there are live packs. */
    val offered: Boolean get() = enabled && eligible && packs.isNotEmpty()
}
