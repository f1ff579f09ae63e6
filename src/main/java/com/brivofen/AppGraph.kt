/*
 * Builds the whole object graph eagerly in property initializers, then start() launches the
 * long-running collectors and close() tears the graph down. Kotlin runs the init block and the
 * initializers top to bottom, so each property can only use those declared above it. A lambda that
 * names a later property, such as the whitelist claim's entitlement re-read, reads that property
 * only when it is called. Most components share one preferences store, one secure store, one
 * OkHttp engine, the endpoint resolver and appScope.
 */
package com.brivofen

import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.DeviceMetadataDeviceInfoSource
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.db.AppDatabase
import com.brivofen.data.db.MultiHopPairDao
import com.brivofen.data.db.VpnServerDao
import com.brivofen.data.db.getDatabaseBuilder
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.diagnostics.FileDiagnosticLogStorage
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.multihop.MultiHopRecommender
import com.brivofen.data.auth.AccountAuthApi
import com.brivofen.data.auth.AccountCreationKeyStore
import com.brivofen.data.auth.AuthApi
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.SessionCheckRoutes
import com.brivofen.data.auth.web.WebAuthFlow
import com.brivofen.data.deviceauth.DeviceAuthApi
import com.brivofen.data.deviceauth.DeviceAuthRepository
import com.brivofen.data.devices.DevicesApi
import com.brivofen.data.devices.DevicesPublicApi
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.install.InstallCodesApi
import com.brivofen.data.install.InstallCodesPublicApi
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DesktopDeviceMetadata
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.TokenManagerBearerTokenSource
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.ktor.createPublicHttpClient
import com.brivofen.data.network.ktor.devicePlatform
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.network.proxy.ApiEndpointCacheStore
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.network.proxy.EndpointCsv
import com.brivofen.data.network.proxy.EndpointDirectoryCacheStore
import com.brivofen.data.network.proxy.EndpointDirectoryFetcher
import com.brivofen.data.network.s3bridge.JvmS3BridgeCrypto
import com.brivofen.data.network.s3bridge.S3BridgeConfig
import com.brivofen.data.network.s3bridge.S3BridgeDefaults
import com.brivofen.data.network.s3bridge.S3BridgeTransport
import com.brivofen.data.openflux.OpenFluxApi
import com.brivofen.data.paths.PathReportApi
import com.brivofen.data.paths.PathReporter
import com.brivofen.data.network.ktor.createGuardedHttpClient
import com.brivofen.data.network.ktor.createIpLookupHttpClient
import com.brivofen.data.realdelay.DesktopRealDelayEngine
import com.brivofen.data.realdelay.DesktopServerKeyVault
import com.brivofen.data.realdelay.OkHttpProxiedHttpFactory
import com.brivofen.data.realdelay.ProbeKeyFetcher
import com.brivofen.data.realdelay.RealDelayMeasurer
import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.serverKeyOwner
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.DerivedNodeStateReset
import com.brivofen.data.server.PreferencesAutoSpreadStore
import com.brivofen.data.server.PreferencesFailureCooldownStore
import com.brivofen.data.server.PreferencesLastGoodConnectionStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.HapticsPreferences
import com.brivofen.data.settings.KillSwitchPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import com.brivofen.data.storage.createDesktopSecureStore
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.network.JvmNetworkMonitor
import com.brivofen.network.NetworkMonitor
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.VpnConnectionState
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import com.brivofen.data.geolocation.GeolocationApi
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.push.PushAddressSource
import com.brivofen.data.push.PushApi
import com.brivofen.data.push.PushPresenter
import com.brivofen.data.push.PushRegistrar
import com.brivofen.data.push.PushRegistrationStore
import com.brivofen.data.push.PushSeenStore
import com.brivofen.data.referral.PendingReferralStore
import com.brivofen.data.referral.ReferralApi
import com.brivofen.data.referral.ReferralIntroStore
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.data.referral.ReferralSnapshotStore
import com.brivofen.stubs.push.StubPushAddressSource
import com.brivofen.stubs.push.StubPushEnvironmentSource
import com.brivofen.stubs.push.StubPushPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.brivofen.data.billing.BillingApi
import com.brivofen.data.billing.BillingPublicApi
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PendingPurchaseStore
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.review.ReviewPromptStore
import com.brivofen.data.subscription.RealSubscriptionSource
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.EntitlementTicket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import com.brivofen.data.billing.whitelist.WhitelistPackApi
import com.brivofen.data.billing.whitelist.WhitelistPacks
import com.brivofen.data.whitelist.WhitelistFreeClaimApi
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistFreeDeviceSignals
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.billing.googleplay.GooglePlayApi
import com.brivofen.data.billing.googleplay.GooglePlayPurchases
import com.brivofen.data.billing.googleplay.PlayPurchaseTokenStore
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.trial.TrialApi
import com.brivofen.data.trial.TrialDeviceSignals
import com.brivofen.data.trial.TrialNoticeStore
import com.brivofen.data.trial.TrialRepository
import com.brivofen.stubs.store.StubStoreBilling
import com.brivofen.data.openflux.OpenFluxLink
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.push.SilentPushHandler
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.billing.PaymentRegionGate
import com.brivofen.data.billing.appstore.AppStoreApi
import com.brivofen.data.billing.appstore.AppStoreBilling
import com.brivofen.data.billing.appstore.AppStoreChannelGate
import com.brivofen.data.billing.appstore.AppStoreKit
import com.brivofen.data.billing.appstore.AppStorePurchases
import com.brivofen.data.billing.appstore.AppStoreTransactionStore
import com.brivofen.data.billing.appstore.AppStoreWebCheckout
import com.brivofen.stubs.store.StubAppStore
import java.awt.Desktop
import java.net.URI

/**
 * The composition root: creates the program's real classes, joins them the way the app does and
 * sets their background work going. `main`, the tests and any example create this one class.
 */
class AppGraph(
    val settings: StartSettings = StartSettings.fromEnvironment(),
    /** A bridge config in place of the one the settings give (tests: one whose manifest key they hold). */
    s3Bridge: S3BridgeConfig? = null,
) : AutoCloseable {

    /**
     * Kotlin runs init blocks and property initializers in textual order, so this block must stay
     * above dataDir and every other initializer for its two steps to come first.
     */
    init {
        // Must be set before anything reads DesktopAppPaths.dataDir.
        settings.dataHome?.let { System.setProperty(DesktopAppPaths.DATA_HOME_PROPERTY, it) }
        // Before anything below prints, so the process log holds every line.
        DesktopLogFile.install(listOf("brivofen start", "data: ${DesktopAppPaths.dataDir.absolutePath}"))
    }

    /** Work that lives as long as the program. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Foundation ──────────────────────────────────────────────────────────
    val dataDir: File = DesktopAppPaths.dataDir
    /**
     * Every preference wrapper and store below writes through this single instance, named by
     * PREFERENCES_SUITE.
     */
    val preferences: PreferencesStore = DesktopPreferencesStore.shared(PREFERENCES_SUITE)
    val secureStore: SecureStore = createDesktopSecureStore()

    /**
     * Each settings wrapper only wraps the shared preferences store, so two wrappers over it see
     * the same stored values.
     */
    val autoConnectPreferences = AutoConnectPreferences(preferences)
    val biometricPreferences = BiometricPreferences(preferences)
    val killSwitchPreferences = KillSwitchPreferences(preferences)
    val protocolPreferences = ProtocolPreferences(preferences)
    val siteBypassPreferences = SiteBypassPreferences(preferences)
    val themePreferences = ThemePreferences(preferences)
    val vaultDnsPreferences = VaultDnsPreferences(preferences)
    val hapticsPreferences = HapticsPreferences(preferences)

    /**
     * Building the monitor runs one synchronous interface check, but it does not poll until
     * start() calls startMonitoring.
     */
    val networkMonitor: NetworkMonitor = JvmNetworkMonitor(appScope)

    // ── Token store, HTTP clients, API routing, path reports ──
    val tokenManager = TokenManager(secureStore, preferences, appScope)
    /**
     * The app version comes from the companion constant, the same one the push environment
     * receives.
     */
    val deviceMetadata: DeviceMetadata = DesktopDeviceMetadata(tokenManager, APP_VERSION)
    val deviceInfoSource: DeviceInfoSource =
        DeviceMetadataDeviceInfoSource(deviceMetadata, DesktopOs.current.devicePlatform())
    /**
     * One engine backs every HttpClient in the graph, including the bridge, probe and IP-lookup
     * clients. close() shuts it down once for all of them.
     */
    val httpEngine: HttpClientEngine = OkHttp.create()
    /**
     * This plain client, with only the timeout plugin, is handed to the resolver both for
     * directory fetches and for probing. It does not go through the resolver itself.
     */
    private val probeClient = HttpClient(httpEngine) { install(HttpTimeout) }
    /**
     * Both cache stores are built with settings.apiBaseUrl, and the forwarder list is parsed once
     * from the comma-separated setting here.
     */
    val endpointResolver = ApiEndpointResolver(
        cacheStore = ApiEndpointCacheStore(preferences, settings.apiBaseUrl),
        directoryFetcher = EndpointDirectoryFetcher(
            probeClient, primaryCsv = settings.directoryMirrors, fallbackCsv = "",
            cacheStore = EndpointDirectoryCacheStore(preferences, settings.apiBaseUrl),
        ),
        probeClient = probeClient,
        countryProvider = DesktopCountryProvider(),
        apiBaseUrl = settings.apiBaseUrl,
        webBaseUrl = settings.webBaseUrl,
        mirrorsEnabled = true,
        bootstrapForwarders = EndpointCsv.parse(settings.forwarders),
    )
    /**
     * The bearer token is read through tokenManager, so the authenticated and guarded clients pick
     * up its stored token.
     */
    val tokenSource: BearerTokenSource = TokenManagerBearerTokenSource(tokenManager)
    // ── S3 bridge fallback (made before the clients that carry it) ──
    /** The code's bridge for the API host (none for this machine's), or prod's read from the manifest setting. */
    val s3BridgeConfig: S3BridgeConfig? = s3Bridge
        ?: settings.s3BridgeManifestUrl?.let { url ->
            S3BridgeDefaults.forEnv(dev = false).run { S3BridgeConfig(env, url, manifestSigningKeys, forceOnly) }
        }
        ?: S3BridgeDefaults.forApiBaseUrl(settings.apiBaseUrl)
    /**
     * The transport is built from whichever config won. The constructor argument comes first, then
     * the prod defaults pointed at the manifest setting, then the defaults for the API host. The
     * result may be null, and it goes as-is to the three clients below.
     */
    val s3BridgeTransport: S3BridgeTransport? =
        S3BridgeTransport.create(s3BridgeConfig, JvmS3BridgeCrypto(), HttpClient(httpEngine), preferences)
    // ── HTTP clients and path reports ──
    val authenticatedClient = createAuthenticatedHttpClient(httpEngine, endpointResolver, tokenSource, deviceMetadata, false, s3BridgeTransport)
    /**
     * The public client takes no token source, unlike the authenticated and guarded clients. All
     * three share the engine, resolver, device metadata and bridge transport.
     */
    val publicClient = createPublicHttpClient(httpEngine, endpointResolver, deviceMetadata, false, s3BridgeTransport)
    val guardedClient = createGuardedHttpClient(httpEngine, endpointResolver, tokenSource, deviceMetadata, false, s3BridgeTransport)
    /**
     * Path reports go over the authenticated client.
     */
    val pathReportApi = PathReportApi(authenticatedClient, settings.apiBaseUrl)
    /**
     * The reporter logs with println, so its lines also land in the process log installed in init.
     */
    val pathReporter = PathReporter(pathReportApi, appScope, settings.pathReports, log = ::println)

    // ── Local database ──
    /** The Room database under the data folder's `database/`; Room opens the file on first use. */
    val database: AppDatabase = getDatabaseBuilder().build()
    /**
     * The DAOs come from the single database instance that close() shuts.
     */
    val vpnServerDao: VpnServerDao = database.vpnServerDao()
    val multiHopPairDao: MultiHopPairDao = database.multiHopPairDao()
    /**
     * Multi-hop pairs are read and written only through this DAO.
     */
    val multiHopPairRepository: MultiHopPairRepository = MultiHopPairRepository(multiHopPairDao)

    // ── Servers: catalogue, connect configs, core configs, multi-hop, dial plan, latency ──
    val serverApi = ServerApi(authenticatedClient, settings.apiBaseUrl)
    /**
     * The key owner is a lambda, so each use reads tokenManager's current account rather than the
     * one present at construction.
     */
    val serverKeyCache = ServerKeyCache(
        DesktopServerKeyVault(secureStore), { tokenManager.serverKeyOwner() }, appScope, log = ::println,
    )
    /**
     * Two ServerApi instances are used: the main one over the authenticated client, and a probe
     * one over the guarded client.
     */
    val serverRepository = ServerRepository(
        serverApi, vpnServerDao, appScope,
        keyCache = serverKeyCache, probeServerApi = ServerApi(guardedClient, settings.apiBaseUrl),
    )
    /**
     * These three preference-backed stores feed the planner. lastGood and autoSpread are also
     * passed to the sweeper, so both work on the same stored state.
     */
    val lastGoodConnectionStore = PreferencesLastGoodConnectionStore(preferences)
    val failureCooldownStore = PreferencesFailureCooldownStore(preferences)
    val autoSpreadStore = PreferencesAutoSpreadStore(preferences)
    /**
     * The availability lambda reads the monitor's state flow each time it is called, so it follows
     * the monitor's latest poll.
     */
    val realDelayTracker = RealDelayTracker(appScope, { networkMonitor.isNetworkAvailable.value })
    /**
     * The tracker is passed as the source of real-delay verdicts, so what the sweeper records is
     * what the planner reads.
     */
    val connectionCandidatePlanner = ConnectionCandidatePlanner(
        lastGoodConnectionStore, failureCooldownStore, autoSpreadStore, masqueLegAllowed = true,
        realDelayVerdicts = realDelayTracker,
    )
    /**
     * Latency probing shares appScope, so closing the graph cancels it.
     */
    val serverLatencyTracker = ServerLatencyTracker(JvmLatencyProbe(), appScope)
    val multiHopRecommender = MultiHopRecommender()
    /**
     * Built here so openFluxRepository further down can use it.
     */
    val openFluxApi = OpenFluxApi(authenticatedClient, settings.apiBaseUrl)
    // ── Push registration (ahead of the accounts, whose sign-out unregisters it) ──
    // The push service is outside the program: stand-ins hand out its address and keep its tray.
    val pushAddressSource: PushAddressSource = StubPushAddressSource()
    val pushPresenter: PushPresenter = StubPushPresenter()
    /**
     * The seen-store is shared with silentPushHandler, which is given it further down.
     */
    val pushSeenStore = PushSeenStore(preferences)
    /**
     * Its API uses the guarded client. It must exist before AuthRepository, which takes it as
     * pushRegistrations.
     */
    val pushRegistrar = PushRegistrar(
        PushApi(guardedClient, settings.apiBaseUrl), PushRegistrationStore(preferences), pushSeenStore,
        pushAddressSource, StubPushEnvironmentSource(APP_VERSION), pushPresenter, tokenManager, appScope,
    )

    // ── Accounts: sign-up, login, browser sign-in, sessions, devices, install codes, device codes ──
    val authApi = AuthApi(authenticatedClient, settings.apiBaseUrl)
    /**
     * Session checks go through authApi on the authenticated client, while account creation and
     * login go through the public client.
     */
    val authRepository = AuthRepository(
        authApi = authApi,
        accountAuthApi = AccountAuthApi(publicClient, settings.apiBaseUrl),
        tokenManager = tokenManager,
        deviceInfoSource = deviceInfoSource,
        pushRegistrations = pushRegistrar,
        sessionCheck = SessionCheckRoutes(authApi),
        accountCreationKeys = AccountCreationKeyStore(preferences),
    )
    /**
     * Browser sign-in keeps its state in the secure store.
     */
    val webAuthFlow = WebAuthFlow(secureStore)
    /**
     * Device-code sign-in uses the public client and passes its result through authRepository and
     * tokenManager.
     */
    val deviceAuthRepository = DeviceAuthRepository(
        DeviceAuthApi(publicClient, settings.apiBaseUrl), authRepository, tokenManager, deviceInfoSource, endpointResolver,
    )
    /**
     * Device listing has an authenticated and a public API, both tied to the current token.
     */
    val devicesRepository = DevicesRepository(
        DevicesApi(authenticatedClient, settings.apiBaseUrl), DevicesPublicApi(publicClient, settings.apiBaseUrl), tokenManager,
    )
    /**
     * Install codes also have an authenticated and a public API, and redemption goes through
     * authRepository.
     */
    val installCodesRepository = InstallCodesRepository(
        InstallCodesApi(authenticatedClient, settings.apiBaseUrl), InstallCodesPublicApi(publicClient, settings.apiBaseUrl),
        authRepository, deviceInfoSource,
    )

    // ── Referrals, push registration and geolocation ──
    val referralRepository = ReferralRepository(
        ReferralApi(authenticatedClient, settings.apiBaseUrl), ReferralSnapshotStore(preferences),
        ReferralIntroStore(preferences), PendingReferralStore(preferences), authRepository, appScope,
    )
    /**
     * The IP-lookup client is given no bridge transport, unlike the three main clients.
     */
    val geolocationRepository = GeolocationRepository(GeolocationApi(
        createIpLookupHttpClient(httpEngine, endpointResolver, deviceMetadata, false),
        settings.apiBaseUrl,
    ))

    // ── Working set ──
    val workingSetStore = WorkingSetStore(secureStore, preferences, Dispatchers.IO)
    /**
     * The working-set API gets both the authenticated and the public client.
     */
    val workingSetApi = WorkingSetApi(authenticatedClient, publicClient, settings.apiBaseUrl)
    /**
     * The repository loads only when start() calls load(). Its ticket flow feeds
     * subscriptionSource and whitelist components below.
     */
    val workingSetRepository = WorkingSetRepository(workingSetApi, workingSetStore, endpointResolver, appScope)
    /**
     * The sweeper reads connect data from the working set through this source.
     */
    val workingSetConnectSource = WorkingSetConnectSource(workingSetRepository)

    // ── Billing: plans, subscription, web checkout and its follow-up, entitlement, review prompt ──
    val billingRepository = BillingRepository(
        BillingApi(authenticatedClient, settings.apiBaseUrl), BillingPublicApi(publicClient, settings.apiBaseUrl),
        PendingPurchaseStore(preferences), authRepository, appScope,
    )
    /**
     * A reminder store on the shared preferences.
     */
    val subscriptionReminderStore = SubscriptionReminderStore(preferences)
    /**
     * The subscription state combines account, billing and the working set's entitlement ticket.
     * nodeStateReset watches it for tier edges.
     */
    val subscriptionSource: SubscriptionSource =
        RealSubscriptionSource(authRepository, billingRepository, workingSetRepository.ticket, appScope)
    /**
     * Review-prompt state is kept in the shared preferences.
     */
    val reviewPromptStore = ReviewPromptStore(preferences)

    // ── Google Play purchase hand-off and the trial ──
    val googlePlayPurchases = GooglePlayPurchases(
        GooglePlayApi(authenticatedClient, settings.apiBaseUrl), PlayPurchaseTokenStore(secureStore),
        billingRepository, authRepository, appScope, Dispatchers.IO,
    )
    /** Google Play Billing is not on this machine: a stand-in that offers the configured plans, unpaid. */
    val storeBilling: StoreBilling = StubStoreBilling(googlePlayPurchases, appScope)
    /** The desktop has no Android ID, so a trial start carries no device signal. */
    val trialRepository = TrialRepository(
        TrialApi(authenticatedClient, settings.apiBaseUrl), TrialDeviceSignals.None, billingRepository, authRepository, appScope,
    )
    /**
     * Trial notice state is kept in the shared preferences.
     */
    val trialNoticeStore = TrialNoticeStore(preferences)

    // ── Whitelist: quota, the free monthly claim, whitelist packs ──
    internal val whitelistQuotaApi = WhitelistQuotaApi(authenticatedClient, settings.apiBaseUrl)
    /** No tunnel runs here, so the quota has no tunnel-bypass route. */
    val whitelistQuotaRepository = whitelistQuotaRepository(
        WhitelistQuotaRoutes(whitelistQuotaApi), preferences, authRepository, workingSetRepository, appScope,
    )
    /** The desktop has no Android ID, so a claim carries no device signal. */
    val whitelistFreeClaims = WhitelistFreeClaims(
        WhitelistFreeClaimApi(authenticatedClient, settings.apiBaseUrl), WhitelistFreeDeviceSignals.None, preferences,
        whitelistQuotaRepository, workingSetRepository, authRepository.isLoggedIn,
        rereadEntitlement = { entitlementRefresh.rereadAll() },
    )
    /**
     * Packs share quota, working set and billing with the free claim above, so a purchase and a
     * claim act on the same quota repository.
     */
    val whitelistPacks = WhitelistPacks(
        WhitelistPackApi(authenticatedClient, settings.apiBaseUrl), preferences, authRepository, billingRepository,
        whitelistQuotaRepository, workingSetRepository, appScope,
    )

    // ── Follow-ups: entitlement re-read, silent push, OpenFlux ──
    val entitlementRefresh = EntitlementRefresh(
        authRepository, billingRepository, serverRepository, workingSetRepository, whitelistQuotaRepository,
        trialRepository, appScope,
    )
    /**
     * The handler uses the same seen-store as the push registrar and asks entitlementRefresh for
     * re-reads.
     */
    val silentPushHandler = SilentPushHandler(authRepository, entitlementRefresh, pushSeenStore, appScope)
    /** Channels are cached in the secret store; the working set's `openflux` link is decoded as a last resort. */
    val openFluxRepository = OpenFluxRepository(openFluxApi, secureStore, workingSetRepository, OpenFluxLink::decode)

    // ── App Store purchases and web checkout ──
    /** StoreKit is not on this machine: a stand-in App Store that sells the configured products, unpaid. */
    val appStoreKit: AppStoreKit = StubAppStore.Kit()
    /**
     * The same App Store kit instance is shared by purchases and by appStoreBilling below.
     */
    internal val appStorePurchases = AppStorePurchases(
        AppStoreApi(authenticatedClient, settings.apiBaseUrl, StubAppStore.RegionHints), AppStoreTransactionStore(secureStore),
        appStoreKit, billingRepository, authRepository, appScope, Dispatchers.IO,
    )
    /** Opens a link outside the program (Apple's account pages): the system browser where there is one. */
    var openExternal: (String) -> Unit = { url ->
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
    }
    /**
     * Billing gets a lambda that calls openExternal each time, so a later reassignment of the var,
     * in a test for example, still takes effect.
     */
    val appStoreBilling: StoreBilling = AppStoreBilling(appStorePurchases, appStoreKit, { openExternal(it) }, appScope)
    /**
     * The gate reads the purchases' config flow.
     */
    val appStoreChannelGate: PaymentRegionGate = AppStoreChannelGate(appStorePurchases.config, appScope)
    /**
     * Checkout completion reaches billing, entitlement re-reads and the quota repository.
     */
    internal val appStoreWebCheckout = AppStoreWebCheckout(
        appStorePurchases, billingRepository, entitlementRefresh, preferences, authRepository, whitelistQuotaRepository, appScope,
    )

    // ── Real-delay sweeps: the engine that runs the proxy core, key cache, tracker ──
    /** The app's tunnel is not part of this program: its state stays disconnected. */
    val connectionState = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    /**
     * The engine's files live under the data folder. close() releases the engine after the scope
     * is cancelled.
     */
    val realDelayEngine = DesktopRealDelayEngine(settings.coreProgram, dataDir, log = ::println)
    /**
     * Probe keys are fetched through the server repository and kept in the shared key cache.
     */
    val probeKeyFetcher = ProbeKeyFetcher(serverRepository, serverKeyCache, log = ::println)
    /**
     * Probe URLs come from one comma-separated setting, each trimmed: "a, b" gives "a" and "b".
     * connectedServerId returns null for every call, and isLoggedIn is the flow from one
     * tokenManager.isLoggedIn() call.
     */
    val realDelaySweeper = RealDelaySweeper(
        RealDelaySweeper.Deps(
            engine = realDelayEngine,
            sessions = OkHttpProxiedHttpFactory(),
            measurer = RealDelayMeasurer(settings.probeUrls.split(',').map { it.trim() }),
            tracker = realDelayTracker,
            keyCache = serverKeyCache,
            fetcher = probeKeyFetcher,
            serverRepository = serverRepository,
            planner = connectionCandidatePlanner,
            latencyTracker = serverLatencyTracker,
            workingSet = workingSetConnectSource,
            protocolPreferences = protocolPreferences,
            countryProvider = DesktopCountryProvider(),
            subscriptionSource = subscriptionSource,
            autoSpreadStore = autoSpreadStore,
            lastGoodStore = lastGoodConnectionStore,
            networkMonitor = networkMonitor,
            isLoggedIn = tokenManager.isLoggedIn(),
            connectionState = connectionState,
            connectedServerId = { null },
            engineActivity = realDelayEngine,
            scope = appScope,
            log = ::println,
        ),
    )
    /** Wipes the measurements, keys and cooldowns when the paid tier settles on another value. */
    val nodeStateReset = DerivedNodeStateReset(failureCooldownStore, serverKeyCache, realDelaySweeper, log = ::println)

    /** Sets the background work going: diagnostic journal and crash capture, monitors. */
    fun start(): AppGraph {
        // Installed first in start() so that the crash handler below has storage to write to.
        DiagnosticLog.install(FileDiagnosticLogStorage(DesktopAppPaths.subdir("diagnostics")), appScope)
        // The previous handler is captured before replacing it, so crashes are chained rather than
        // swallowed.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Every uncaught throwable is recorded first, and only then passed on or printed.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            DiagnosticLog.recordCrash(thread.name, throwable)
            // With no handler before, what the JVM itself prints.
            previousHandler?.uncaughtException(thread, throwable)
                ?: run { System.err.print("Exception in thread \"${thread.name}\" "); throwable.printStackTrace() }
        }
        // This starts the poll loop that feeds networkMonitor and the real-delay availability
        // lambda.
        networkMonitor.startMonitoring()
        // appScope has a SupervisorJob, so one launched job failing does not cancel its siblings.
        appScope.launch { endpointResolver.maintainLinkMirror() }
        // Each true emission from the login flow starts a server sync, so repeated true values
        // sync again.
        appScope.launch { tokenManager.isLoggedIn().collect { if (it) serverRepository.syncServers() } }
        // The session watch runs in appScope and ends when close() cancels it.
        authRepository.watchSession(appScope)
        // Registration follows authRepository's login flow.
        pushRegistrar.start(authRepository.isLoggedIn)
        // The geolocation refresh is launched once per start().
        appScope.launch { geolocationRepository.refresh() }
        // Any pending web purchase is resumed once per start().
        appScope.launch { billingRepository.resumePendingIfAny() }
        // load() completes before watchSession starts, since both run one after another in one
        // coroutine.
        appScope.launch { workingSetRepository.load(); workingSetRepository.watchSession(authRepository.isLoggedIn) }
        // Called directly rather than launched, so whatever it does synchronously runs on the
        // caller's thread.
        storeBilling.refreshCatalog()
        // On each login, the three refreshes run one after another inside one collector.
        appScope.launch {
            authRepository.isLoggedIn.filter { it }.collect {
                whitelistQuotaRepository.refreshIfStale()
                whitelistPacks.catalog.refreshIfStale()
                whitelistPacks.purchases.resumePendingIfAny()
            }
        }
        // Keys are tied to the same login flow as the server sync.
        serverKeyCache.watchSession(tokenManager.isLoggedIn())
        // Sweeps start only after the monitor and session watches above have begun.
        realDelaySweeper.start()
        // The tier watch runs in appScope, so close() ends it too.
        nodeStateReset.watchTier(subscriptionSource, appScope)
        // Each login emission marks a new session for entitlement follow-ups.
        appScope.launch { authRepository.isLoggedIn.filter { it }.collect { entitlementRefresh.noteSessionBegan() } } // follow-ups
        // The second catalog refresh, this one for the App Store billing.
        appStoreBilling.refreshCatalog()
        // Returns the graph so that construction and start can be chained, as in
        // AppGraph().start().
        return this
    }

    /**
     * The order of steps: polling stops, the log is flushed, the scope is cancelled, then the
     * engine, HTTP engine and database that its jobs used are released.
     */
    override fun close() {
        networkMonitor.stopMonitoring()
        DesktopLogFile.flushForExit()
        appScope.cancel()
        realDelayEngine.release()
        httpEngine.close()
        database.close()
    }

    companion object {
        /**
         * The suite name under which the shared preferences are kept.
         */
        const val PREFERENCES_SUITE = "app"
        /**
         * Sent in the device metadata and the push environment.
         */
        const val APP_VERSION = "1.0.0"
    }
}
