/*
 * Stores one multi-hop route: entry and exit countries, unique per ordered pair, with a favorite
 * flag and creation time.
 */
package com.brivofen.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

@Entity(
    tableName = "multihop_pairs",
    indices = [Index(value = ["entryCountry", "exitCountry"], unique = true)]
)
/**
 * An id of 0 lets Room assign the key; createdAt defaults to the current time, in epoch
 * milliseconds.
 */
data class MultiHopPairEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entryCountry: String,
    val exitCountry: String,
    val isFavorite: Boolean = false,
    val createdAt: Long = Clock.System.now().toEpochMilliseconds(),
)
