package com.brivofen.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table of cached servers, one row per id. The tier, locked, servesWhitelistBypass,
 * servesXdrive, servesFreeXdrive and servesMasque columns declare SQL defaults of 'free' and false (0).
 */
@Entity(tableName = "vpn_servers")
data class VpnServerEntity(
    @PrimaryKey
    val id: String,
    val country: String,
    val city: String,
    val flag: String,
    val load: Int,
    val address: String?,
    val port: Int,
    val isActive: Boolean,
    val lat: Double,
    val lon: Double,
    // Stored as the tier's wireValue; parsed back into a ServerTier in the mapper.
    @ColumnInfo(defaultValue = "'free'")
    val tier: String,
    @ColumnInfo(defaultValue = "0")
    val locked: Boolean,
    @ColumnInfo(defaultValue = "0")
    val servesWhitelistBypass: Boolean,
    @ColumnInfo(defaultValue = "0")
    val servesXdrive: Boolean,
    @ColumnInfo(defaultValue = "0")
    val servesFreeXdrive: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val servesMasque: Boolean = false,
    val isVisible: Boolean,
    val ipAddress: String?,
    val publicKey: String?,
    val isoCountryCode: String?,
    val cachedAt: Long
)
