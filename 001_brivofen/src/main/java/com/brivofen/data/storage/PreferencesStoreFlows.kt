/*
 * Turns one shared state flow into per-key typed flows by reading each snapshot through values;
 * every flow re-maps on each emission and drops consecutive repeats.
 */
package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class PreferencesStoreFlows<T>(
    private val state: Flow<T>,
    val values: (T) -> Map<String, String>,
    val stringKeys: (T) -> Set<String>
) {
    // Only the entries whose keys are registered as string keys
    val data: Flow<Map<String, String>> =
        state
            .map { snapshot ->
                values(snapshot).filterKeys { key -> stringKeys(snapshot).contains(key) }
            }
            .distinctUntilChanged()

    /**
     * Parsing is strict: only exact "true" or "false" parse, so "TRUE", "1" or a missing key yield
     * defaultValue.
     */
    fun booleanFlow(key: String, defaultValue: Boolean): Flow<Boolean> =
        state.map { values(it)[key]?.toBooleanStrictOrNull() ?: defaultValue }.distinctUntilChanged()

    /**
     * Missing or unparsable text such as "12a" emits null.
     */
    fun longFlow(key: String): Flow<Long?> =
        state.map { values(it)[key]?.toLongOrNull() }.distinctUntilChanged()

    fun stringFlow(key: String): Flow<String?> =
        state.map { values(it)[key] }.distinctUntilChanged()
}
