package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow

/**
 * Flat key/value store for simple non-secret preferences.
 */
interface PreferencesStore {
    /** The preferences stored as strings, as a key → value map. */
    val data: Flow<Map<String, String>>

    /** The live string value for [key], or null when absent. */
    fun stringFlow(key: String): Flow<String?>

    /** The live boolean value for [key], defaulting to [defaultValue] when absent. */
    fun booleanFlow(key: String, defaultValue: Boolean = false): Flow<Boolean>

    /** The live long value for [key], or null when absent. */
    fun longFlow(key: String): Flow<Long?>

    /**
     * [data] lists only the values stored with [putString]; boolean and long values are read
     * through [booleanFlow], [longFlow] and [getBoolean].
     */
    suspend fun putString(key: String, value: String)
    suspend fun putBoolean(key: String, value: Boolean)
    suspend fun putLong(key: String, value: Long)
    suspend fun remove(key: String)
    /**
     * This removes several keys in one suspending call.
     */
    suspend fun remove(keys: Array<out String>)

    /** One-shot reads. */
    suspend fun getString(key: String): String?
    suspend fun getBoolean(key: String, defaultValue: Boolean = false): Boolean
}
