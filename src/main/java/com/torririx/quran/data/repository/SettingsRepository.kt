package com.torririx.quran.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One DataStore per process: MainActivity builds a repository on every recomposition.
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Reading and theme settings. Defaults match the values SettingsViewModel starts from.
 */
class SettingsRepository(context: Context) {
    private val dataStore = context.applicationContext.settingsDataStore

    val themeId: Flow<Int> = dataStore.data.map { it[THEME_ID] ?: 6 }
    val themeMode: Flow<Int> = dataStore.data.map { it[THEME_MODE] ?: 0 }
    val showPlayButton: Flow<Boolean> = dataStore.data.map { it[SHOW_PLAY_BUTTON] ?: true }
    val fontFamily: Flow<String> = dataStore.data.map { it[FONT_FAMILY] ?: "Othmani" }
    val fontSize: Flow<Float> = dataStore.data.map { it[FONT_SIZE] ?: 18f }
    val showContinueReading: Flow<Boolean> = dataStore.data.map { it[SHOW_CONTINUE_READING] ?: true }

    suspend fun saveThemeId(id: Int) = save(THEME_ID, id)
    suspend fun saveThemeMode(mode: Int) = save(THEME_MODE, mode)
    suspend fun saveShowPlayButton(show: Boolean) = save(SHOW_PLAY_BUTTON, show)
    suspend fun saveFontFamily(font: String) = save(FONT_FAMILY, font)
    suspend fun saveFontSize(size: Float) = save(FONT_SIZE, size)
    suspend fun saveShowContinueReading(show: Boolean) = save(SHOW_CONTINUE_READING, show)

    private suspend fun <T> save(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    private companion object {
        val THEME_ID = intPreferencesKey("theme_id")
        val THEME_MODE = intPreferencesKey("theme_mode")
        val SHOW_PLAY_BUTTON = booleanPreferencesKey("show_play_button")
        val FONT_FAMILY = stringPreferencesKey("font_family")
        val FONT_SIZE = floatPreferencesKey("font_size")
        val SHOW_CONTINUE_READING = booleanPreferencesKey("show_continue_reading")
    }
}
