package com.brivofen.data.settings

import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * User-editable customizations for the site-routing feature, persisted through [PreferencesStore].
 * Four things live here:
 *
 *  - whether to auto-include the built-in Russian-services set (default on),
 *  - the custom domain list,
 *  - the literal-IP target list,
 *  - the [SiteRouteMode].
 *
 * Lists are stored as sorted JSON string arrays. A stored list that does not decode reads as
 * empty and warns through [log] instead of throwing; entries that fail validation are dropped
 * on read. List edits are serialized through a mutex.
 */
class SiteBypassPreferences(
    private val store: PreferencesStore,
    private val log: (String) -> Unit = {},
) {
    /** Live settings, re-emitted on every change — starts from the store's stored values (or
     *  defaults when nothing was ever written). */
    val settingsFlow: Flow<SiteBypassSettings> = combine(
        store.booleanFlow(BYPASS_RUSSIAN, DEFAULT_BYPASS_RU),
        store.stringFlow(CUSTOM_DOMAINS_JSON),
        store.stringFlow(IP_TARGETS_JSON),
        store.stringFlow(ROUTE_MODE),
    ) { bypassRussian, rawDomains, rawIps, rawRouteMode ->
        SiteBypassSettings(
            bypassRussianServices = bypassRussian,
            customDomains = readEntries(rawDomains, DOMAIN_LABEL, SiteTargetSyntax::isValidDomainSuffix),
            ipTargets = readEntries(rawIps, IP_LABEL, SiteTargetSyntax::isValidIpTarget),
            routeMode = parseRouteMode(rawRouteMode),
        )
    }

    /** Snapshot of settings (first emission of [settingsFlow]). */
    suspend fun getSettings(): SiteBypassSettings = settingsFlow.first()

    // Single-key writes need no read-modify-write, so they bypass the mutex.
    suspend fun setBypassRussianServices(enabled: Boolean) {
        store.putBoolean(BYPASS_RUSSIAN, enabled)
    }

    suspend fun setRouteMode(mode: SiteRouteMode) {
        store.putString(ROUTE_MODE, mode.name)
    }

    /**
     * Replaces the whole custom-domain list (validated & capped first). Returns [SiteListResult.Applied]
     * on success, or [SiteListResult.Invalid] / [SiteListResult.LimitExceeded] WITHOUT persisting
     * anything — the caller can surface the problem instead of silently storing a bad value.
     */
    suspend fun setCustomDomains(domains: Set<String>): SiteListResult =
        replace(CUSTOM_DOMAINS_JSON, domains, MAX_CUSTOM_DOMAINS, SiteTargetSyntax::isValidDomainSuffix)

    /** Adds one validated domain. No-op (returns [SiteListResult.Duplicate]) if already present. */
    suspend fun addCustomDomain(domain: String): SiteListResult =
        add(CUSTOM_DOMAINS_JSON, domain, MAX_CUSTOM_DOMAINS, DOMAIN_LABEL, SiteTargetSyntax::isValidDomainSuffix)

    /** Removes one domain. Returns [SiteListResult.NotFound] if it wasn't present. */
    suspend fun removeCustomDomain(domain: String): SiteListResult =
        remove(CUSTOM_DOMAINS_JSON, domain, DOMAIN_LABEL, SiteTargetSyntax::isValidDomainSuffix)

    /** Replaces the whole IP-target list (validated & capped first). */
    suspend fun setIpTargets(targets: Set<String>): SiteListResult =
        replace(IP_TARGETS_JSON, targets, MAX_IP_TARGETS, SiteTargetSyntax::isValidIpTarget)

    /** Adds one validated IP target. */
    suspend fun addIpTarget(target: String): SiteListResult =
        add(IP_TARGETS_JSON, target, MAX_IP_TARGETS, IP_LABEL, SiteTargetSyntax::isValidIpTarget)

    /** Removes one IP target. Returns [SiteListResult.NotFound] if it wasn't present. */
    suspend fun removeIpTarget(target: String): SiteListResult =
        remove(IP_TARGETS_JSON, target, IP_LABEL, SiteTargetSyntax::isValidIpTarget)

    private suspend fun add(
        key: String,
        entry: String,
        limit: Int,
        label: String,
        isValid: (String) -> Boolean,
    ): SiteListResult {
        // Validated before locking, so bad input never touches the store, and Invalid wins over
        // Duplicate.
        if (!isValid(entry)) return SiteListResult.Invalid(entry)
        return mutex.withLock {
            // Re-read inside the lock so concurrent add/remove calls each see the other's write
            // instead of losing it. Because readEntries filters, the rewrite also purges stored
            // entries that no longer validate.
            val current = readEntries(store.getString(key), label, isValid)
            when {
                entry in current -> SiteListResult.Duplicate
                // Uses >= against the current size, so with a limit of 200 and 200 stored the next
                // add is rejected. replace uses > on the new size, so both cap a list at exactly
                // 200.
                current.size >= limit -> SiteListResult.LimitExceeded(limit)
                else -> {
                    store.putString(key, encode(current + entry))
                    SiteListResult.Applied
                }
            }
        }
    }

    private suspend fun remove(
        key: String,
        entry: String,
        label: String,
        isValid: (String) -> Boolean,
    ): SiteListResult = mutex.withLock {
        val current = readEntries(store.getString(key), label, isValid)
        // The entry is not validated here. An invalid value cannot be in the filtered set, so it
        // simply yields NotFound.
        if (entry !in current) {
            SiteListResult.NotFound
        } else {
            store.putString(key, encode(current - entry))
            SiteListResult.Applied
        }
    }

    private suspend fun replace(
        key: String,
        entries: Set<String>,
        limit: Int,
        isValid: (String) -> Boolean,
    ): SiteListResult {
        // Validate everything before persisting anything — all-or-nothing, no half-written lists.
        entries.firstOrNull { !isValid(it) }?.let { return SiteListResult.Invalid(it) }
        if (entries.size > limit) return SiteListResult.LimitExceeded(limit)
        // Overwrites without reading the current list, but still takes the lock so it cannot land
        // in the middle of an add/remove read-modify-write.
        mutex.withLock { store.putString(key, encode(entries)) }
        return SiteListResult.Applied
    }

    /**
     * Decodes a stored entry list, keeping only entries accepted by [isValid]. A blob that doesn't
     * decode as a `List<String>` is warned about and treated as empty; entries dropped by [isValid]
     * are reported with a count warning.
     */
    private fun readEntries(raw: String?, label: String, isValid: (String) -> Boolean): Set<String> {
        // Null means the key was never written. Blank is also treated as empty, without a warning.
        if (raw.isNullOrBlank()) return emptySet()
        val decoded = runCatching { networkJson.decodeFromString<List<String>>(raw) }.getOrNull()
        if (decoded == null) {
            log("SiteBypassPreferences: $label list unreadable (${raw.length} chars) — treated as empty")
            return emptySet()
        }
        // Duplicates in the stored array collapse first, so counts are over distinct values. For
        // example, ["a","a","bad"] gives stored 2, kept 1, dropped 1.
        val stored = decoded.toSet()
        val kept = stored.filterTo(mutableSetOf()) { isValid(it) }
        val dropped = stored.size - kept.size
        if (dropped > 0) {
            log("SiteBypassPreferences: dropped $dropped unusable $label entries on read (of ${stored.size})")
        }
        return kept
    }

    /** Absent → the default (BYPASS_LISTED); an unrecognized stored name warns and falls back
     *  to BYPASS_LISTED rather than crashing, matching [readEntries]'s fail-soft stance. */
    private fun parseRouteMode(raw: String?): SiteRouteMode = when (raw) {
        // Matches the mode.name strings written by setRouteMode, so renaming an enum constant
        // makes old stored values fall back here.
        null, "BYPASS_LISTED" -> SiteRouteMode.BYPASS_LISTED
        "ONLY_LISTED" -> SiteRouteMode.ONLY_LISTED
        else -> {
            log("SiteBypassPreferences: unknown route mode stored — falling back to BYPASS_LISTED")
            SiteRouteMode.BYPASS_LISTED
        }
    }

    // Sorted so the same set always encodes to the same string regardless of insertion order, e.g.
    // {"b","a"} gives ["a","b"].
    private fun encode(entries: Set<String>): String =
        networkJson.encodeToString(entries.sorted())

    companion object {
        /** Russian-services defaults are ON unless the user turns them off. */
        const val DEFAULT_BYPASS_RU = true

        /** Maximum number of entries per stored list. */
        const val MAX_CUSTOM_DOMAINS = 200
        const val MAX_IP_TARGETS = 200

        // Labels appear only in log messages.
        private const val DOMAIN_LABEL = "domain"
        private const val IP_LABEL = "ip-target"

        // These key strings address persisted data. Changing one makes existing values read as
        // defaults.
        private const val BYPASS_RUSSIAN = "bypass_russian_services"
        private const val CUSTOM_DOMAINS_JSON = "custom_bypass_domains_json"
        private const val IP_TARGETS_JSON = "custom_bypass_ip_targets_json"
        private const val ROUTE_MODE = "site_route_mode"
    }

    private val mutex = Mutex()
}
