package com.brivofen.data.billing.whitelist

/**
 * Result of reading the pack catalogue: either an [Answered] catalogue, or [Failed].
 */
internal sealed interface CatalogueRead {
    /** The read returned a catalogue. */
    data class Answered(val catalogue: WhitelistPackCatalogue) : CatalogueRead

    /** The read failed. */
    data object Failed : CatalogueRead
}
