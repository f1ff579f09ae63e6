package com.brivofen.data.storage

import com.brivofen.util.DesktopAppPaths
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

/**
 * A file-backed [PreferencesStore] for the desktop JVM target: one JSON file per
 * preference suite inside the app's `prefs` directory, so state survives process
 * restarts.
 *
 * The whole suite is one in-memory [PreferenceSnapshot] mirrored to that file.
 * Reads are served from memory with no disk access; every mutation runs under
 * [mutex], re-persists the file, and only then publishes the new snapshot. Because
 * the single `state` flow feeds both the observation flows and the imperative
 * getters, that structurally enforces read-your-write: once `putString` returns,
 * `getString` observes the write.
 *
 * An unreadable file is treated as a fresh start: it is logged and discarded rather
 * than crashing the app. Obtain instances through [shared].
 */
class DesktopPreferencesStore private constructor(private val suiteName: String) : PreferencesStore {

    private val file = File(DesktopAppPaths.subdir(PREFS_DIR_NAME), "${sanitizeSuiteName(suiteName)}.json")
    private val mutex = Mutex()
    /**
     * readFromDisk runs during construction and reads file, which is why file is declared above
     * state.
     */
    private val state = MutableStateFlow(readFromDisk())
    private val flows = PreferencesStoreFlows(state, { it.values }, { it.stringKeys })

    override val data: Flow<Map<String, String>> = flows.data

    override fun booleanFlow(key: String, defaultValue: Boolean): Flow<Boolean> =
        flows.booleanFlow(key, defaultValue)

    override fun longFlow(key: String): Flow<Long?> = flows.longFlow(key)

    override fun stringFlow(key: String): Flow<String?> = flows.stringFlow(key)

    /**
     * No lock is needed here, since state only changes after persist has finished.
     */
    override suspend fun getString(key: String): String? = state.value.values[key]

    /**
     * Only string writes are recorded in stringKeys; boolean and long writes leave it alone.
     */
    override suspend fun putString(key: String, value: String) = mutate { current ->
        current.copy(values = current.values + (key to value), stringKeys = current.stringKeys + key)
    }

    /**
     * Only exactly "true" or "false" parse, so a value stored by putLong or putString yields
     * defaultValue.
     */
    override suspend fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        state.value.values[key]?.toBooleanStrictOrNull() ?: defaultValue

    override suspend fun putBoolean(key: String, value: Boolean) = mutate { current ->
        current.copy(values = current.values + (key to value.toString()))
    }

    override suspend fun putLong(key: String, value: Long) = mutate { current ->
        current.copy(values = current.values + (key to value.toString()))
    }

    override suspend fun remove(key: String) = removeKeys(setOf(key))

    override suspend fun remove(keys: Array<out String>) = removeKeys(keys.toSet())

    private suspend fun removeKeys(keys: Set<String>) = mutate { current ->
        current.copy(values = current.values - keys, stringKeys = current.stringKeys - keys)
    }

    /** Applies [transform] under [mutex], persists, then publishes; no-ops skip the disk hit. */
    private suspend fun mutate(transform: (PreferenceSnapshot) -> PreferenceSnapshot) {
        mutex.withLock {
            val updated = transform(state.value)
            // withLock is inline, so this return leaves mutate and releases the lock; an unchanged
            // snapshot writes nothing and emits nothing.
            if (updated == state.value) return
            // The file is written before the new snapshot is published, so readers never see a
            // value ahead of the disk write.
            withContext(Dispatchers.IO) { persist(updated) }
            state.value = updated
        }
    }

    private fun persist(snapshot: PreferenceSnapshot) {
        try {
            writeFileAtomically(file, storeJson.encodeToString(PreferenceSnapshot.serializer(), snapshot))
        } catch (e: IOException) {
            println("E/DesktopPreferencesStore[$suiteName]: could not persist ${file.absolutePath}: ${e.message}")
        }
    }

    private fun readFromDisk(): PreferenceSnapshot {
        return try {
            if (file.isFile) {
                storeJson.decodeFromString(PreferenceSnapshot.serializer(), file.readText())
            } else {
                PreferenceSnapshot()
            }
        } catch (e: SerializationException) {
            discard(e)
        } catch (e: IOException) {
            discard(e)
        }
    }

    private fun discard(cause: Exception): PreferenceSnapshot {
        println("W/DesktopPreferencesStore[$suiteName]: ${file.absolutePath} is unreadable (${cause.message}) — starting empty")
        // The bad file is deleted so the next successful write replaces it with a readable one.
        file.delete()
        return PreferenceSnapshot()
    }

    companion object {
        private val instances = ConcurrentHashMap<String, DesktopPreferencesStore>()
        private const val PREFS_DIR_NAME = "prefs"
        private const val SUITE_NAME_PUNCTUATION = "._-"

        /** The store backing [suiteName], created on first use and shared thereafter. */
        fun shared(suiteName: String): DesktopPreferencesStore {
            val key = sanitizeSuiteName(suiteName)
            // The map is keyed by the sanitized name, so "a b" and "a_b" share one instance and
            // one file. it is already sanitized, and sanitizing it again leaves it unchanged.
            return instances.computeIfAbsent(key) { DesktopPreferencesStore(it) }
        }

        /** Maps [suiteName] onto a filesystem-safe file stem; "vpn_settings" passes through untouched. */
        private fun sanitizeSuiteName(suiteName: String): String =
            suiteName
                .map { char -> if (char.isLetterOrDigit() || char in SUITE_NAME_PUNCTUATION) char else '_' }
                .joinToString("")
                .ifBlank { "default" }
    }
}
