package com.brivofen.foundation

import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.settings.SiteListResult
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.DesktopSecureStore
import com.brivofen.testGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StorageAndSettingsTest {

    @Test
    fun `preferences and secrets are read back by new stores on the same folder`() = runBlocking {
        val graph = testGraph()
        graph.preferences.putString("greeting", "hello")
        graph.secureStore.putString("access", "s3cret")

        // A second store on the same folder, as the next run of the program would open it.
        val reopened = DesktopPreferencesStore::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
            .newInstance(com.brivofen.AppGraph.PREFERENCES_SUITE)
        assertEquals("hello", reopened.getString("greeting"))
        assertEquals("s3cret", DesktopSecureStore().getString("access"))
        graph.close()
    }

    @Test
    fun `a setting is saved and observed, and a bad site-bypass entry is refused`() = runBlocking {
        val graph = testGraph()
        graph.killSwitchPreferences.setEnabled(true)
        assertTrue(graph.killSwitchPreferences.settingsFlow.first().isKillSwitchEnabled)
        graph.protocolPreferences.setProtocol(ProtocolPreference.MASQUE)
        assertEquals(ProtocolPreference.MASQUE, graph.protocolPreferences.protocolFlow.first())

        assertIs<SiteListResult.Invalid>(graph.siteBypassPreferences.addIpTarget("999.1.1.1"))
        graph.siteBypassPreferences.addCustomDomain("example.org")
        assertEquals(setOf("example.org"), graph.siteBypassPreferences.settingsFlow.first().customDomains)
        graph.close()
    }
}
