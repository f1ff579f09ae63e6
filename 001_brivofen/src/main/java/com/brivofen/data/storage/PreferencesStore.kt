package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow

/**
 * Flat key/value store for simple non-secret preferences.
 */
interface PreferencesStore {
    /** All preferences as a key → string-value map. */
    val data: Flow<Map<String, String>>

    /** The live string value for [key], or null when absent. */
    fun stringFlow(key: String): Flow<String?>

    /** The live boolean value for [key], defaulting to [defaultValue] when absent. */
    fun booleanFlow(key: String, defaultValue: Boolean = false): Flow<Boolean>

    /** The live long value for [key], or null when absent. */
    fun longFlow(key: String): Flow<Long?>

    /**
     * Since [data] holds only strings, boolean and long values appear there as strings.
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
