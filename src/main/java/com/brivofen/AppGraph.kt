package com.brivofen

import com.brivofen.data.db.AppDatabase
import com.brivofen.data.db.MultiHopPairDao
import com.brivofen.data.db.VpnServerDao
import com.brivofen.data.db.getDatabaseBuilder
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.diagnostics.FileDiagnosticLogStorage
import com.brivofen.data.multihop.MultiHopPairRepository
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
import com.brivofen.util.DesktopAppPaths
import com.brivofen.network.JvmNetworkMonitor
import com.brivofen.network.NetworkMonitor
import com.brivofen.util.DesktopLogFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File

/**
 * The composition root: creates the program's real classes, joins them the way the app does and
 * sets their background work going. `main`, the tests and any example create this one class.
 */
class AppGraph(val settings: StartSettings = StartSettings.fromEnvironment()) : AutoCloseable {

    init {
        // Must be set before anything reads DesktopAppPaths.dataDir.
        settings.dataHome?.let { System.setProperty(DesktopAppPaths.DATA_HOME_PROPERTY, it) }
    }

    /** Work that lives as long as the program. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Foundation ──────────────────────────────────────────────────────────
    val dataDir: File = DesktopAppPaths.dataDir
    val preferences: PreferencesStore = DesktopPreferencesStore.shared(PREFERENCES_SUITE)
    val secureStore: SecureStore = createDesktopSecureStore()

    val autoConnectPreferences = AutoConnectPreferences(preferences)
    val biometricPreferences = BiometricPreferences(preferences)
    val killSwitchPreferences = KillSwitchPreferences(preferences)
    val protocolPreferences = ProtocolPreferences(preferences)
    val siteBypassPreferences = SiteBypassPreferences(preferences)
    val themePreferences = ThemePreferences(preferences)
    val vaultDnsPreferences = VaultDnsPreferences(preferences)
    val hapticsPreferences = HapticsPreferences(preferences)

    val networkMonitor: NetworkMonitor = JvmNetworkMonitor(appScope)

    // ── Issue 4: Local database ──
    /** The Room database under the data folder's `database/`; Room opens the file on first use. */
    val database: AppDatabase = getDatabaseBuilder().build()
    val vpnServerDao: VpnServerDao = database.vpnServerDao()
    val multiHopPairDao: MultiHopPairDao = database.multiHopPairDao()
    val multiHopPairRepository: MultiHopPairRepository = MultiHopPairRepository(multiHopPairDao)

    /** Sets the background work going: process log, diagnostic journal, monitors. */
    fun start(): AppGraph {
        DesktopLogFile.install(listOf("brivofen start", "data: ${dataDir.absolutePath}"))
        DiagnosticLog.install(FileDiagnosticLogStorage(DesktopAppPaths.subdir("diagnostics")), appScope)
        networkMonitor.startMonitoring()
        return this
    }

    override fun close() {
        networkMonitor.stopMonitoring()
        DesktopLogFile.flushForExit()
        appScope.cancel()
        database.close() // issue 4
    }

    companion object {
        const val PREFERENCES_SUITE = "app"
    }
}
