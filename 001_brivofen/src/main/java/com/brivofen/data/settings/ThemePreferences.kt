package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the user's appearance choice — which of [ThemeOption.SYSTEM]/[LIGHT]/[DARK]
 * the app follows — so it survives restarts. Reads are reactive and writes are suspending.
 */
class ThemePreferences(private val store: com.brivofen.data.storage.PreferencesStore) {

    /** The stored theme, defaulting to [ThemeOption.DARK] when nothing valid is stored. */
    val themeFlow: Flow<ThemeOption> = store.stringFlow(SELECTED_THEME).map { raw ->
        when (raw) {
            "SYSTEM" -> ThemeOption.SYSTEM
            "DARK" -> ThemeOption.DARK
            "LIGHT" -> ThemeOption.LIGHT
            else -> ThemeOption.DARK
        }
    }

    /** Persists [option] so the next launch (and every collector) sees the new theme. */
    suspend fun setTheme(option: ThemeOption) = store.putString(SELECTED_THEME, option.name)

    private companion object {
        // Stored values are ThemeOption names. Renaming this key or an enum constant makes
        // previously saved choices read back as DARK.
        const val SELECTED_THEME = "selected_theme"
    }
}
