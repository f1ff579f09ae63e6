package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.VpnServer
import com.brivofen.data.db.VpnServerDao
import com.brivofen.data.db.toDomain
import com.brivofen.data.db.toEntity
import com.brivofen.data.network.isRetriableOnConnectPath
import com.brivofen.data.network.throwIfNotSuccessful
import com.brivofen.data.network.withRetry
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.util.countryCodeToFlag
import com.brivofen.vpn.ConnectKeyDebug
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ServerRepository(
    internal val serverApi: ServerApi,
    private val vpnServerDao: VpnServerDao,
    private val appScope: CoroutineScope,
    private val keyCache: ServerKeyCache? = null,
    private val probeServerApi: ServerApi? = null,
) {

    /**
     * Set by [fetchServerConfig] so [releaseServerConfig] can release the session it fetched.
     */
    private var lastSessionId: String? = null
    private var lastServerId: String? = null

    fun observeServers(): Flow<List<VpnServer>> =
        vpnServerDao.getAllServers().map { entities -> entities.map { it.toDomain() } }

    /**
     * On an empty cache, makes one sync attempt bounded by [COLD_CACHE_SYNC_BUDGET_MS] and then
     * plans from whatever the cache holds.
     */
    suspend fun serversForPlanning(log: (String) -> Unit = {}): List<VpnServer> {
        val cached = cachedServers()
        if (cached.isNotEmpty()) return cached
        log("planning: empty server cache — one ${COLD_CACHE_SYNC_BUDGET_MS}ms sync attempt before planning")
        // synced is null only on timeout. A failed sync returns a non-null Result and is logged
        // inside the block.
        val synced = withTimeoutOrNull(COLD_CACHE_SYNC_BUDGET_MS) {
            syncServers().onFailure { e -> log("planning: cold-cache server sync failed: ${e.message}") }
        }
        if (synced == null) {
            log("planning: cold-cache server sync did not finish in budget — planning from the cache alone")
        }
        // The cache is read again after the sync and may still be empty.
        return cachedServers()
    }

    /** Point-in-time server list from the cache. */
    suspend fun cachedServers(): List<VpnServer> = observeServers().first()

    /**
     * Wall-clock milliseconds since the catalogue cache was last written, or `null` on an empty
     * cache or a negative age.
     */
    suspend fun catalogueAgeMillis(): Long? {
        val cachedAt = vpnServerDao.lastCachedAtMillis() ?: return null
        val age = Clock.System.now().toEpochMilliseconds() - cachedAt
        // A negative age means the stored time is ahead of the device clock.
        return if (age >= 0L) age else null
    }

    suspend fun syncServers(): Result<Unit> = try {
        val details = fetchWholeCatalogue()
        vpnServerDao.replaceAll(details.map { it.toDomain().toEntity() })
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Fetches every catalogue entry, not just one page. A walk that comes back short is retried
     * once; a second short walk fails, and [syncServers] then keeps the cached list.
     */
    private suspend fun fetchWholeCatalogue(): List<ServerDetail> {
        // A short first walk gets exactly one more walk. If that is also short, the thrown error
        // reaches syncServers as a failure and replaceAll never runs, so the cached list stays as
        // it was.
        val first = walkCatalogue() ?: return walkCatalogue()
            ?: error("Server list changed on every page walk — keeping the cached list")
        return first
    }

    /** One full offset walk; null when it came back short of the server's own total count. */
    private suspend fun walkCatalogue(): List<ServerDetail>? {
        val byId = LinkedHashMap<String, ServerDetail>()
        var offset = 0
        for (page in 0 until CATALOGUE_MAX_PAGES) {
            val data = fetchCataloguePage(offset)
            for (server in data.servers) {
                // Rows are keyed by serverId, so a row seen on two pages is stored once and the
                // later copy wins. LinkedHashMap keeps the order in which ids were first seen.
                byId[server.serverId] = server
            }
            // A null totalCount counts as 0, so any walk that ends without more pages is accepted.
            if (!data.hasMore) {
                val catalogue = byId.values.toList()
                // A shortfall against the server's own count is not a snapshot to cache.
                return if (catalogue.size >= (data.totalCount ?: 0)) catalogue else null
            }
            // A zero-length page with hasMore=true would re-fetch the same offset forever.
            check(data.servers.isNotEmpty()) {
                "Server list page at offset $offset is empty but claims more rows follow"
            }
            // The offset moves by the rows actually returned, not by CATALOGUE_PAGE_LIMIT, so a
            // short page does not skip rows.
            offset += data.servers.size
        }
        // With 200 rows a page, a walk covers at most 10,000 rows before this point.
        error("Server list did not end within $CATALOGUE_MAX_PAGES pages")
    }

    /**
     * Catalogue pages use the default retry policy, not the connect-path one.
     */
    private suspend fun fetchCataloguePage(offset: Int): DetailedServerListData = withRetry {
        runCatching {
            val response = serverApi.getDetailedServerList(limit = CATALOGUE_PAGE_LIMIT, offset = offset)
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            val body = response.body<DetailedServerListResponse>()
            // Both success=false and a missing data block end in this error, which withRetry sees
            // as a failed attempt.
            body.takeIf { it.success }?.data ?: error("Server list response has no data")
        }
    }.getOrThrow()

    /**
     * Fetch the full config for one server, bounded by [CONNECT_CONFIG_BUDGET_MS].
     *
     * @param protocol Backend protocol query param; null omits the param.
     */
    suspend fun getServerConfig(serverId: String, protocol: String? = null): Result<ServerConfigData> {
        val result = withTimeoutOrNull(CONNECT_CONFIG_BUDGET_MS) {
            fetchServerConfig(serverId, protocol)
        } ?: Result.failure(AppError.Network.Timeout)
        // Both hooks run on every outcome, including timeout; each acts only on its own case.
        rememberPremiumRefusal(serverId, result.exceptionOrNull())
        rememberKey(serverId, result)
        return result
    }

    /**
     * Park this fetch's validated credentials in the key cache; a premium refusal drops the
     * entry instead.
     */
    private fun rememberKey(serverId: String, result: Result<ServerConfigData>) {
        val cache = keyCache ?: return
        result.onSuccess { config ->
            cache.rememberFromWalk(serverId, config)
        }
        // A premium refusal removes any entry already cached for this server.
        if (result.exceptionOrNull() is AppError.Vpn.PremiumRequired) {
            cache.forgetFromWalk(serverId)
        }
    }

    /**
     * Mark the local catalogue row locked when a config fetch comes back premium-required.
     * Runs on the app scope and ignores failures.
     */
    private fun rememberPremiumRefusal(serverId: String, error: Throwable?) {
        if (error !is AppError.Vpn.PremiumRequired) return
        // The DAO write runs on the app scope so it never delays the returned result, and a failed
        // write is dropped.
        appScope.launch { runCatching { vpnServerDao.markLocked(serverId) } }
    }

    companion object {
        private const val COUNTRY_CODE_LENGTH = 2

        /** Budget for one connect-path config fetch, retries included. */
        const val CONNECT_CONFIG_BUDGET_MS = 8_000L

        private const val CONNECT_CONFIG_ATTEMPTS = 2
        private const val CONNECT_CONFIG_RETRY_DELAY_MS = 300L

        private const val WHITELIST_BYPASS_LEG = "bypass"

        /** Config leg for the xDrive credential. */
        private const val XDRIVE_LEG = "xdrive"

        /** Budget for the cold-cache planning sync ([serversForPlanning]). */
        const val COLD_CACHE_SYNC_BUDGET_MS = 5_000L

        /** Page size for the whole-catalogue fetch. */
        private const val CATALOGUE_PAGE_LIMIT = 200

        /** Hard cap on catalogue pages per walk. */
        private const val CATALOGUE_MAX_PAGES = 50
    }

    /**
     * Fetches the Xray config for the whitelist-bypass leg of a node.
     */
    suspend fun getWhitelistBypassConfig(nodeId: String): Result<ServerConfigData> =
        withTimeoutOrNull(CONNECT_CONFIG_BUDGET_MS) {
            // This goes through fetchServerConfig, so it replaces the remembered session for
            // release. It does not touch the key cache or the locked flag.
            fetchServerConfig(
                serverId = nodeId,
                protocol = ConcreteProtocol.XRAY.toPinValue(),
                leg = WHITELIST_BYPASS_LEG,
            )
        } ?: Result.failure(AppError.Network.Timeout)

    /**
     * Fetches the xDrive credential for a node, bounded by [CONNECT_CONFIG_BUDGET_MS].
     */
    suspend fun getXdriveConfig(nodeId: String): Result<XdriveConfigData> =
        withTimeoutOrNull(CONNECT_CONFIG_BUDGET_MS) {
            // xDrive configs are not recorded for release and do not mark the row locked.
            withRetry(
                maxAttempts = CONNECT_CONFIG_ATTEMPTS,
                initialDelayMillis = CONNECT_CONFIG_RETRY_DELAY_MS,
                shouldRetry = ::isRetriableOnConnectPath,
            ) {
                runCatching {
                    val response = serverApi.getServerConfig(nodeId, null, XDRIVE_LEG)
                    if (!response.status.isSuccess()) {
                        throw ErrorMapper.fromApiResponse(
                            response.status.value,
                            response.bodyAsText(),
                            response.headers["Retry-After"],
                        )
                    }
                    val body = response.body<XdriveConfigResponse>()
                    body.takeIf { it.success }?.data
                        ?: error("xDrive config response has no data")
                }
            }
        } ?: Result.failure(AppError.Network.Timeout)

    /**
     * Fetches one server config with a short retry on retriable failures, and remembers its
     * session for [releaseServerConfig].
     */
    private suspend fun fetchServerConfig(
        serverId: String,
        protocol: String?,
        leg: String? = null,
    ): Result<ServerConfigData> = withRetry(
        maxAttempts = CONNECT_CONFIG_ATTEMPTS,
        initialDelayMillis = CONNECT_CONFIG_RETRY_DELAY_MS,
        shouldRetry = ::isRetriableOnConnectPath,
    ) {
        runCatching {
            val response = serverApi.getServerConfig(serverId, protocol, leg)
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            val body = response.body<ServerConfigResponse>()
            val data = body.takeIf { it.success }?.data
                ?: error("Server config response has no data")
            // This receives the backend data as sent, before patching.
            ConnectKeyDebug.dumpBackendConfig(data)
            // The session is recorded only after patchedAndValidated returns. A config that fails
            // validation leaves the previous session in place.
            data.patchedAndValidated().also {
                lastSessionId = data.sessionId
                lastServerId = serverId
            }
        }
    }

    /**
     * Fetches a config for [protocol] through the probe client. Protocols without a config
     * query fail without a request.
     */
    suspend fun fetchConfigForProbe(serverId: String, protocol: ConcreteProtocol): Result<ServerConfigData> {
        // Returns before any request when the protocol has no config query.
        val protocolQuery = protocol.configQueryOrNull()
            ?: return Result.failure(IllegalArgumentException("$protocol is served by the working set only"))
        return fetchProbeConfig(serverId, protocolQuery)
    }

    private suspend fun fetchProbeConfig(
        serverId: String,
        protocol: String,
    ): Result<ServerConfigData> {
        // Probes need their own client; platforms without one cannot probe.
        val api = probeServerApi
            ?: return Result.failure(IllegalStateException("No probe-purpose client on this platform"))
        val result = withTimeoutOrNull(CONNECT_CONFIG_BUDGET_MS) {
            withRetry(
                maxAttempts = CONNECT_CONFIG_ATTEMPTS,
                initialDelayMillis = CONNECT_CONFIG_RETRY_DELAY_MS,
                shouldRetry = ::isRetriableOnConnectPath,
            ) {
                runCatching {
                    val response = api.getServerConfig(serverId, protocol, null)
                    if (!response.status.isSuccess()) {
                        throw ErrorMapper.fromApiResponse(
                            response.status.value,
                            response.bodyAsText(),
                            response.headers["Retry-After"],
                        )
                    }
                    val body = response.body<ServerConfigResponse>()
                    val data = body.takeIf { it.success }?.data
                        ?: error("Server config response has no data")
                    ConnectKeyDebug.dumpBackendConfig(data)
                    // Probe configs never set lastSessionId, so releaseServerConfig does not
                    // release them. They are also kept out of the key cache.
                    data.patchedAndValidated()
                }
            }
        } ?: Result.failure(AppError.Network.Timeout)
        rememberPremiumRefusal(serverId, result.exceptionOrNull())
        return result
    }

    /**
     * Notify the backend that the last fetched server config is no longer in use.
     *
     * It is best-effort and runs on the app scope. Only the last-fetched session is released.
     * Clearing [lastSessionId] up front makes the method idempotent: a second call (or one whose
     * fetch returned no session) is a no-op and fires no request.
     */
    fun releaseServerConfig() {
        val sessionId = lastSessionId ?: return
        val serverId = lastServerId ?: return
        // Both fields are cleared before the launch, so a call made while the release is still
        // running finds nothing to release.
        lastSessionId = null
        lastServerId = null
        appScope.launch {
            // A failed or non-success release is caught and ignored.
            runCatching { serverApi.releaseServerConfig(serverId, ReleaseConfigRequest(sessionId)) }
                .mapCatching { response -> response.throwIfNotSuccessful() }
        }
    }

    /**
     * Uses the default retry policy and reads countries without checking a success flag.
     */
    suspend fun getMultiHopCountries(): Result<List<CountryAvailability>> = withRetry {
        runCatching {
            val response = serverApi.getMultiHopCountries()
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            response.body<MultiHopCountriesResponse>().countries
        }
    }

    suspend fun multiHopConnect(
        entryCountry: String,
        exitCountry: String,
        protocol: String = "hysteria2",
    ): Result<MultiHopConnectResponse> = withRetry(shouldRetry = ::isRetriableOnConnectPath) {
        runCatching {
            val response = serverApi.multiHopConnect(
                MultiHopConnectRequest(
                    entryCountry = entryCountry,
                    exitCountry = exitCountry,
                    protocol = protocol,
                ),
            )
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            response.body<MultiHopConnectResponse>()
        }
    }

    suspend fun multiHopDisconnect(routeId: String): Result<MultiHopDisconnectResponse> = withRetry {
        runCatching {
            val response = serverApi.multiHopDisconnect(routeId)
            if (!response.status.isSuccess()) {
                throw ErrorMapper.fromApiResponse(
                    response.status.value,
                    response.bodyAsText(),
                    response.headers["Retry-After"],
                )
            }
            response.body<MultiHopDisconnectResponse>()
        }
    }

    private fun ServerDetail.toDomain(): VpnServer {
        val cc = countryCode.orEmpty()
        // A blank address becomes null, and the same value fills address.
        val address = ipAddress?.takeIf { it.isNotBlank() }
        return VpnServer(
            id = serverId,
            country = location ?: cc,
            city = city ?: "",
            // Without a flag emoji, show the upper-cased country code instead.
            flag = countryCodeToFlag(cc).ifEmpty {
                // When countryCodeToFlag gives an empty string, the code is shown instead,
                // upper-cased in the root locale and cut to 2 characters: "gb" becomes "GB".
                cc.uppercase(Locale.ROOT).take(COUNTRY_CODE_LENGTH)
            },
            load = loadInfo?.loadPercentage?.toInt() ?: 0,
            ipAddress = address,
            port = protocols.firstOrNull()?.port ?: 443,
            isActive = status == "online",
            lat = latitude ?: 0.0,
            lon = longitude ?: 0.0,
            isoCountryCode = cc,
            latencyMs = null,
            address = address,
            // A FREE tier that advertises the "premium" feature counts as premium.
            tier = parseServerTier(tier).let { parsed ->
                if (parsed == ServerTier.FREE && "premium" in features) ServerTier.PREMIUM else parsed
            },
            locked = locked,
            servesWhitelistBypass = whitelistBypass,
            servesXdrive = xdrive,
        )
    }
}
