package com.brivofen.data.server

/**
 * Per-country store of the candidates that last connected successfully.
 */
interface LastGoodConnectionStore {
    /** The saved candidates for [countryKey]. */
    suspend fun get(countryKey: String): List<SavedCandidate>

    /** Saves a successful connection for [countryKey]. */
    suspend fun put(countryKey: String, serverId: String, protocol: String)
}
