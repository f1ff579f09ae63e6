package com.brivofen.data.server

/**
 * Per-country record of which candidates recently failed, used to keep them
 * out of the next connection attempts while their cooldown lasts.
 */
interface FailureCooldownStore {
    /**
     * Records one failed attempt of serverId over protocol in countryKey; predicted is false
     * unless the caller sets it.
     */
    suspend fun recordFailure(
        countryKey: String,
        serverId: String,
        protocol: String,
        outcome: ConnectOutcome,
        predicted: Boolean = false
    )

    /** Drops the recorded failures for [serverId] in [countryKey]. */
    suspend fun clearFailure(countryKey: String, serverId: String)

    /** Server ids still inside their cooldown window for [countryKey]. */
    suspend fun activeCooldownIds(countryKey: String): Set<String>

    /** Drops every recorded failure; returns how many cooldowns were still in force. */
    suspend fun clearAll(): Int
}
