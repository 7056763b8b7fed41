/*
 * Exposes reading and appearance settings to the UI as read-only StateFlows that mirror a
 * SettingsRepository. Every setter only asks the repository to save a value and changes no local
 * state itself. The visible value changes only when the repository's flow emits the new value and
 * the matching collector started in init copies it into its MutableStateFlow. Each setting
 * therefore takes a round trip through storage, and each collector runs in viewModelScope until
 * the ViewModel is cleared.
 */
package com.torririx.quran.ui.viewmodel

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torririx.quran.R
import com.torririx.quran.data.repository.SettingsRepository
import com.torririx.quran.ui.theme.Gold
import com.torririx.quran.ui.theme.IslamicGreen
import com.torririx.quran.ui.theme.PurpleTheme
import com.torririx.quran.ui.theme.RedTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: SettingsRepository
) : ViewModel() {

    /**
     * Lookups in init go by id, not by position, so list order matters only for the fallback: the
     * first entry, with id 6, is both the starting value and the result for any unknown id.
     */
    private val themes = listOf(
        QuranThemeConfig(
            id = 6,
            themeName = "الثيم الأساسي",
            verseFrame = R.drawable.f,
            surahFrame = R.drawable.aa,
            primaryColor = Gold,
            pinTint = null
        ),
        QuranThemeConfig(
            id = 3,
            themeName = "الثيم النهاري",
            verseFrame = R.drawable.c,
            surahFrame = R.drawable.cc,
            primaryColor = Color(0xFFFFA000),
            pinTint = null
        ),
        QuranThemeConfig(
            id = 1,
            themeName = "الثيم العاجي",
            verseFrame = R.drawable.a,
            surahFrame = R.drawable.aa,
            primaryColor = Gold,
            pinTint = null
        ),
        QuranThemeConfig(
            id = 2,
            themeName = "الثيم الأرجواني",
            verseFrame = R.drawable.b,
            surahFrame = R.drawable.bb,
            primaryColor = PurpleTheme,
            pinTint = null
        ),
        QuranThemeConfig(
            id = 4,
            themeName = "الثيم الأحمر",
            verseFrame = R.drawable.d,
            surahFrame = R.drawable.dd,
            primaryColor = RedTheme,
            pinTint = null
        ),
        QuranThemeConfig(
            id = 5,
            themeName = "الثيم الأخضر",
            verseFrame = R.drawable.e,
            surahFrame = R.drawable.ee,
            primaryColor = IslamicGreen,
            pinTint = null
        )
    )

    /**
     * Holds themes[0] until the repository's first themeId emission replaces it.
     */
    private val _currentTheme = MutableStateFlow(themes[0])
    val currentTheme = _currentTheme.asStateFlow()

    private val _themeMode = MutableStateFlow(0)
    val themeMode = _themeMode.asStateFlow()

    private val _showPlayButton = MutableStateFlow(true)
    val showPlayButton = _showPlayButton.asStateFlow()

    /**
     * Starts as the English key, but after the first repository emission it holds one of the
     * Arabic display names from allFonts.
     */
    private val _fontFamily = MutableStateFlow("Othmani")
    val fontFamily = _fontFamily.asStateFlow()

    private val _fontSize = MutableStateFlow(18f)
    val fontSize = _fontSize.asStateFlow()

    private val _showContinueReading = MutableStateFlow(true)
    val showContinueReading = _showContinueReading.asStateFlow()

    /**
     * Gives the UI the same list instance that init searches, so a config picked from it carries
     * an id the lookup can resolve.
     */
    val allThemes = themes

    // Arabic font names
    val allFonts = listOf(
        "رقعة",
        "منادي",
        "عثماني"
    )

    init {
        // Initialize theme from settings
        viewModelScope.launch {
            // For example, an emitted id of 4 finds the config with id 4, while an id of 9 matches
            // nothing and falls back to themes[0], which has id 6.
            repository.themeId.collectLatest { id ->
                _currentTheme.value = themes.find { it.id == id } ?: themes[0]
            }
        }

        // Initialize theme mode
        viewModelScope.launch {
            repository.themeMode.collectLatest { mode ->
                _themeMode.value = mode
            }
        }

        // Initialize play button visibility
        viewModelScope.launch {
            repository.showPlayButton.collectLatest { show ->
                _showPlayButton.value = show
            }
        }

        // Initialize font family
        viewModelScope.launch {
            // collectLatest cancels an unfinished block when a newer value arrives, so only the
            // most recent font value is mapped and stored.
            repository.fontFamily.collectLatest { font ->
                // Map English font names to their Arabic names; unknown names fall back to Othmani
                val displayFont = when (font) {
                    "Ruqaa" -> "رقعة"
                    "Monadi" -> "منادي"
                    "Othmani" -> "عثماني"
                    else -> if (allFonts.contains(font)) font else "عثماني"
                }
                // For example, "Monadi" becomes the second entry of allFonts, an Arabic name
                // already in allFonts passes through unchanged, and an unlisted name such as
                // "Naskh" becomes the third entry.
                _fontFamily.value = displayFont
            }
        }

        // Initialize font size
        viewModelScope.launch {
            repository.fontSize.collectLatest { size ->
                _fontSize.value = size
            }
        }

        // Initialize show continue reading
        viewModelScope.launch {
            repository.showContinueReading.collectLatest { show ->
                _showContinueReading.value = show
            }
        }
    }

    /**
     * Only theme.id is saved, and currentTheme changes once the repository emits that id back to
     * the collector in init.
     */
    fun selectTheme(theme: QuranThemeConfig) {
        viewModelScope.launch {
            repository.saveThemeId(theme.id)
        }
    }

    fun setThemeMode(mode: Int) {
        viewModelScope.launch {
            repository.saveThemeMode(mode)
        }
    }

    fun setShowPlayButton(show: Boolean) {
        viewModelScope.launch {
            repository.saveShowPlayButton(show)
        }
    }

    /**
     * The string is saved as given; once it comes back from the repository, init accepts English
     * keys or Arabic names and maps any other string to the third entry of allFonts.
     */
    fun setFontFamily(font: String) {
        viewModelScope.launch {
            repository.saveFontFamily(font)
        }
    }

    fun setFontSize(size: Float) {
        viewModelScope.launch {
            repository.saveFontSize(size)
        }
    }

    fun setShowContinueReading(show: Boolean) {
        viewModelScope.launch {
            repository.saveShowContinueReading(show)
        }
    }
}
