package com.brivofen.data.storage

import kotlinx.serialization.Serializable

/** Serialized form of the preferences file: all entries as strings, plus the set of keys whose
 *  value was stored as a string. */
@Serializable
internal data class PreferenceSnapshot(
    val values: Map<String, String> = emptyMap(),
    val stringKeys: Set<String> = emptySet(),
)
