/*
 * Drives the app's Compose screens through the activity rule and checks each action in up to three
 * places: the semantics nodes on screen, the Room rows read directly through the DAO, and the
 * QuranViewModel's state flows. Most tests first wait for the bundled surah data to reach Room and
 * for the view model to list all 114 surahs, because the list and detail pages read from them. A
 * surah opens from the Quran tab's lazy list, so it is scrolled into view before the tap. Reading,
 * bookmarking, playing and downloading are each judged by the rows they leave in Room.
 */
package com.torririx.quran

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torririx.quran.data.local.QuranDatabase
import com.torririx.quran.data.local.entities.Verse
import com.torririx.quran.ui.viewmodel.QuranViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Lists, search, reading a surah or juz, bookmarks, history, continue reading, download. */
class QuranReadingTest : AppTest() {
    /**
     * Resolved from the application context on each use, not held in a field.
     */
    private val dao get() = QuranDatabase.getDatabase(ApplicationProvider.getApplicationContext()).quranDao()
    /**
     * Takes only the Flow's first emission, so the result is a snapshot of Room at call time;
     * runBlocking lets the polling lambdas of waitFor call it.
     */
    private fun verses(surah: Int) = runBlocking { dao.getVersesForSurah(surah).first() }
    private fun history() = runBlocking { dao.getRecentHistory().first() }
    /**
     * True when at least one node's text contains the given text, so a verse or title counts even
     * when it sits inside a longer label.
     */
    private fun shown(text: String) = nodes(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Gives the QuranViewModel kept in the activity's ViewModelStore, looked up again on each use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[QuranViewModel::class.java]

    /** Scrolls the Quran tab's surah list to the surah and taps it, once the asset is in Room. */
    private fun openSurah(name: String) {
        // Both checks are needed: the verse count shows the asset import has reached Room, and the
        // list must hold all 114 surahs or the scroll below could miss the row.
        waitFor { verses(1).size == 7 && vm.surahs.value.size == 114 }
        // The list is lazy, so a row far down such as Al-Asr is not composed until scrolled to;
        // hasScrollToNodeAction finds the scrollable list itself.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        clickText(name)
    }

    /** The detail page of a surah: its bottom bar names the surahs before and after it. */
    private fun waitForDetailBetween(previous: String, next: String) =
        waitFor { nodes(previous).fetchSemanticsNodes().size == 1 && nodes(next).fetchSemanticsNodes().size == 1 }

    private fun back() = rule.onNodeWithContentDescription("رجوع").performClick()

    @Test
    fun searchNarrowsSurahList() {
        waitForText("الفاتحة")
        // onNode fails when more than one node matches, so this relies on the search field being
        // the only editable node on the screen.
        rule.onNode(hasSetTextAction()).performTextInput("الملك")
        // Each surah row carries one "… آية" line.
        waitFor { nodes(" آية", substring = true).fetchSemanticsNodes().size == 1 }
        // The row that remains shows the transliterated name and Al-Mulk's 30 verses in
        // Arabic-Indic digits.
        waitForText("Al-Mulk • ٣٠ آية")
    }

    @Test
    fun surahComesFromAssetOrServerThenFromRoom() {
        openSurah("الفاتحة")
        waitForText("ٱلضَّآلِّينَ ﴿٧﴾", substring = true)
        back()

        // One verse of Al-Asr in Room is not the whole surah: the server fills it.
        runBlocking { dao.insertVerses(listOf(Verse(103, 1, "نص محفوظ", 30))) }
        openSurah("العصر")
        waitForText("بِٱلصَّبۡرِ ﴿٣﴾", substring = true)
        // Al-Asr has three verses, so three rows means the server's verse 1 did not add a second
        // row beside the inserted one.
        assertEquals(3, verses(103).size)
        back()
        // A second opening reads Room: a changed cached verse is what the page shows.
        runBlocking { dao.insertVerses(listOf(Verse(103, 1, "نص محفوظ", 30))) }
        openSurah("العصر")
        waitForText("نص محفوظ ﴿١﴾", substring = true)
        back()

        // Neither the asset nor the server holds Al-Baqarah: an empty page.
        openSurah("البقرة")
        // An empty verse list is also the state before loading starts, so the test also needs the
        // loading flag off, the title shown and no verse-end mark ﴿ anywhere, or it could pass too
        // early.
        waitFor { vm.verses.value.isEmpty() && !vm.isLoadingVerses.value && shown("البقرة") && !shown("﴿") }
        // Nothing was cached for surah 2, and the failed fetch wrote no rows.
        assertEquals(0, verses(2).size)
    }

    @Test
    fun bottomBarOpensNextAndPreviousSurah() {
        openSurah("الإخلاص")
        waitForText("أَحَدُۢ ﴿٤﴾", substring = true)
        // Al-Falaq follows Al-Ikhlas, so its name is the bottom bar's next button; tapping
        // Al-Ikhlas afterwards uses the previous button on Al-Falaq's page.
        clickText("الفلق")
        waitForText("حَسَدَ ﴿٥﴾", substring = true)
        clickText("الإخلاص")
        waitForText("أَحَدُۢ ﴿٤﴾", substring = true)
    }

    @Test
    fun juzTapOpensItsVersesAndItsButtonsOpenTheNeighbouringJuz() {
        // Only the asset import is awaited here, because the juz tab is opened directly rather
        // than through the surah list.
        waitFor { verses(1).size == 7 }
        clickText("الأجزاء")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("الجزء ٣٠"))
        clickText("الجزء ٣٠")
        // Room holds only the asset's last surahs of this juz, so the server's verses come too.
        waitForText("بِٱلصَّبۡرِ ﴿٣﴾", substring = true)
        // Reading records the verse's own surah; the bookmark is the juz's start, 78:1.
        waitFor { history().firstOrNull()?.surahId == 103 }
        rule.onNodeWithContentDescription("حفظ").performClick()
        waitFor { runBlocking { dao.getAllBookmarks().first() }.map { it.surahId to it.verseNumber } == listOf(78 to 1) }
        // This is the button for the neighbouring juz; juz 29 opens with Al-Mulk, whose first
        // words the next wait looks for.
        clickText("جزء ٢٩")
        waitForText("تبارك الذي")
    }

    @Test
    fun bookmarkButtonAddsBookmarkListedOnKhatmaTabAndRemovesIt() {
        openSurah("الإخلاص")
        waitForText("﴿٤﴾", substring = true)
        rule.onNodeWithContentDescription("حفظ").performClick()
        // Bookmarking a surah page saves its first verse, here 112:1.
        waitFor { runBlocking { dao.getAllBookmarks().first() }.map { it.surahId to it.verseNumber } == listOf(112 to 1) }
        back()
        clickText("الختمة")
        clickText("المحفوظات")
        // The bookmark row is labelled by its verse number only, so the page it opens is
        // recognised by Al-Ikhlas's two neighbours in the bottom bar.
        clickText("الآية ١")
        waitForDetailBetween("المسد", "الفلق")
        // The same button on a bookmarked page removes the bookmark, which leaves Room with none.
        rule.onNodeWithContentDescription("حفظ").performClick()
        waitFor { runBlocking { dao.getAllBookmarks().first() }.isEmpty() }
    }

    @Test
    fun readingIsRecordedInHistoryAndContinueCard() {
        openSurah("الفلق")
        waitForText("حَسَدَ ﴿٥﴾", substring = true)
        // Exactly one history row, for surah 113, shows that opening a surah records one reading.
        waitFor { history().map { it.surahId } == listOf(113) }
        back()
        // The continue-reading card on the Quran tab names the last reading, and tapping it must
        // reopen Al-Falaq.
        clickText("الفلق - الآية ١")
        waitForDetailBetween("الإخلاص", "الناس")
        back()
        clickText("الختمة")
        // The Khatma tab lists the same reading as a verse range, and that entry must reopen the
        // surah too.
        clickText("من الآية ١ إلى الآية ١")
        waitForDetailBetween("الإخلاص", "الناس")
        // There is still one row: reopening the same reading from the card and from the range adds
        // no second history entry.
        assertEquals(1, history().size)
        back()

        // The card follows its setting.
        clickText("الضبط")
        // Matches the switch that sits beside the card's setting label; performScrollTo brings it
        // on screen first in case the settings list starts with it out of view.
        rule.onNode(isToggleable() and hasAnySibling(hasText("بطاقة متابعة القراءة"))).performScrollTo().performClick()
        clickText("المصحف")
        // With the setting off, no text containing the card's heading remains on the Quran tab.
        waitFor { !shown("متابعة القراءة") }
    }

    @Test
    fun downloadFetchesWhatTheServerHoldsAndEndsAt114() {
        waitFor { verses(1).size == 7 }
        // A partial Al-Asr in Room must not stop the download from filling in that surah.
        runBlocking { dao.insertVerses(listOf(Verse(103, 1, "نص محفوظ", 30))) }
        clickText("تحميل المصحف كاملاً")
        // Progress reaching 114 with the flag off means every surah was handled, including those
        // the server lacks; the 60 s timeout allows for that many fetches.
        waitFor(60_000) { vm.downloadProgress.value == 114 && !vm.isDownloading.value }
        // These are the full verse counts of Al-Asr, Al-Kawthar, An-Nasr and Al-Masad, so each of
        // these surahs arrived whole, including the partial one.
        assertEquals(listOf(3, 3, 3, 5), listOf(103, 108, 110, 111).map { verses(it).size })
        // The button's label comes back once downloading has ended.
        waitForText("تحميل المصحف كاملاً")
    }

    @Test
    fun playStepsThroughTheVerses() {
        openSurah("الإخلاص")
        waitForText("أَحَدُۢ ﴿٤﴾", substring = true)
        rule.onNodeWithContentDescription("تمرير").performClick()
        // Each verse stays at least 1.5 s on the composition's clock, so the last of four comes after about 5 s.
        waitFor { rule.mainClock.advanceTimeBy(500); history().firstOrNull()?.endVerse == 4 }
        // single() also asserts that the play steps updated one reading, still starting at verse
        // 1, rather than adding a row per verse.
        assertEquals(1, history().single().startVerse)
    }
}
