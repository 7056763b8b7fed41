/*
 * Exposes the repository's surahs, juzs, reading history and bookmarks to the UI as StateFlows,
 * and holds the state for loading verses and downloading the full text. Search text flows from
 * onSearchQueryChange through a debounced pipeline into surahs. Both verse loaders write into the
 * same verses flow, so the screen shows whichever load finished last. On creation it seeds the
 * database once from QuranData and a bundled JSON asset. All work runs in viewModelScope and is
 * cancelled with the ViewModel.
 */
package com.torririx.quran.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torririx.quran.data.local.QuranData
import com.torririx.quran.data.local.entities.Bookmark
import com.torririx.quran.data.local.entities.History
import com.torririx.quran.data.local.entities.Juz
import com.torririx.quran.data.local.entities.Surah
import com.torririx.quran.data.remote.AyahData
import com.torririx.quran.data.repository.QuranRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QuranViewModel(
    application: Application,
    private val repository: QuranRepository
) : AndroidViewModel(application) {

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Debounce waits for 300 ms of quiet, so typing "ya" then "yas" quickly queries only "yas".
     * flatMapLatest drops the previous repository flow when the query changes, and an empty query
     * shows the full list. Lazily starts collecting on the first subscriber and keeps collecting
     * until viewModelScope ends.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val surahs: StateFlow<List<Surah>> = _searchQuery
        .debounce(300)
        .flatMapLatest { query ->
            if (query.isEmpty()) repository.allSurahs else repository.searchSurah(query)
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val juzs: StateFlow<List<Juz>> = repository.allJuzs
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Takes the first row in the order the repository emits history, and gives null while history
     * is empty.
     */
    val lastReadHistory: StateFlow<History?> = repository.history
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * This is a second, separate collection of repository.history, independent of lastReadHistory.
     */
    val history: StateFlow<List<History>> = repository.history
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val bookmarks: StateFlow<List<Bookmark>> = repository.bookmarks
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // == For download and read operations ==
    private val _isLoadingVerses = MutableStateFlow(false)
    val isLoadingVerses: StateFlow<Boolean> = _isLoadingVerses.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    // Verses currently loaded for reading
    private val _verses = MutableStateFlow<List<AyahData>>(emptyList())
    val verses: StateFlow<List<AyahData>> = _verses.asStateFlow()

    init {
        // Prepopulate database if empty
        viewModelScope.launch {
            // first() takes one snapshot of the table rather than collecting for updates.
            val currentSurahs = repository.allSurahs.first()
            // 114 is the number of surahs in the Quran, so any shortfall reseeds the surah and juz
            // tables.
            if (currentSurahs.size < 114) {
                repository.populateInitialData(QuranData.surahs, QuranData.juzs)
            }
            // Load local asset verses
            if (repository.isDatabaseEmpty()) {
                // Any failure, such as a missing asset or bad JSON, is printed and ignored, so
                // init finishes with no verses stored.
                try {
                    val assetManager = getApplication<Application>().assets
                    val inputStream = assetManager.open("quran_verses.json")
                    // use closes the reader, and with it the asset stream, once the text has been
                    // read.
                    val jsonString = inputStream.bufferedReader().use { it.readText() }
                    repository.populateVersesFromAsset(jsonString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * StateFlow ignores a value equal to the current one, so repeating the same text does not
     * restart the search.
     */
    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    fun loadSurahVerses(surahId: Int) {
        viewModelScope.launch {
            _isLoadingVerses.value = true
            try {
                val response = repository.getSurahVerses(surahId)
                _verses.value = response.data.ayahs
            } catch (e: Exception) {
                e.printStackTrace()
                _verses.value = emptyList()
            } finally {
                _isLoadingVerses.value = false
            }
        }
    }

    fun loadJuzVerses(juzId: Int) {
        viewModelScope.launch {
            _isLoadingVerses.value = true
            try {
                val response = repository.getJuzVerses(juzId)
                _verses.value = response.data.ayahs
            } catch (e: Exception) {
                e.printStackTrace()
                _verses.value = emptyList()
            } finally {
                _isLoadingVerses.value = false
            }
        }
    }

    fun downloadFullQuran() {
        // Returns early while a download is flagged as running. The flag is set inside the
        // coroutine.
        if (_isDownloading.value) return
        viewModelScope.launch {
            _isDownloading.value = true
            // Each progress value is copied into downloadProgress. isDownloading is cleared after
            // downloadAllVerses returns.
            repository.downloadAllVerses { progress ->
                _downloadProgress.value = progress
            }
            _isDownloading.value = false
        }
    }

    fun updateHistory(surahId: Int, startVerse: Int, endVerse: Int) {
        viewModelScope.launch {
            // Only surah and verse range are set here, and the entity's defaults fill any other
            // columns.
            repository.addHistory(
                History(
                    surahId = surahId,
                    startVerse = startVerse,
                    endVerse = endVerse
                )
            )
        }
    }

    /**
     * Adds a bookmark if no bookmark exists for this surah and verse, and removes it if one does.
     * If several match, only the first is removed.
     */
    fun toggleBookmark(surahId: Int, verseNumber: Int = 1) {
        viewModelScope.launch {
            // Read from the repository, not bookmarks.value: with Lazily sharing that stays the
            // empty initial list until something has collected bookmarks.
            val existing = repository.bookmarks.first().firstOrNull { it.surahId == surahId && it.verseNumber == verseNumber }
            if (existing != null) {
                repository.removeBookmark(existing)
            } else {
                repository.addBookmark(Bookmark(surahId = surahId, verseNumber = verseNumber))
            }
        }
    }
}
