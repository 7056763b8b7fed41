/*
 * Shows a two-page screen of reading history and bookmarks taken from QuranViewModel, with a
 * pill-shaped tab row above a HorizontalPager. BookmarksScreen collects the view model flows and
 * the chosen font, then hands each page its list: HistoryList or BookmarkList, and each falls back
 * to EmptyState when its list is empty. Every entry looks up its surah name in the surah list and
 * is drawn through the shared ReadingEntryCard. Tapping an entry calls onSurahClick with a surah
 * id and a verse number. The pager state alone decides which tab is selected: tapping a tab
 * scrolls the pager, and the tab row reads the pager's current page.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torririx.quran.ui.theme.getFontFamily
import com.torririx.quran.ui.theme.toArabicDigits
import com.torririx.quran.ui.viewmodel.QuranViewModel
import com.torririx.quran.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen composable that collects all state and picks the page to show; it keeps no
 * selection state of its own beyond the pager.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(
    viewModel: QuranViewModel,
    settingsViewModel: SettingsViewModel,
    onSurahClick: (Int, Int?) -> Unit
) {
    // Each collectAsState makes the screen recompose whenever the matching view model flow emits a
    // new list.
    val bookmarks by viewModel.bookmarks.collectAsState()
    val history by viewModel.history.collectAsState()
    val surahs by viewModel.surahs.collectAsState()
    val fontName by settingsViewModel.fontFamily.collectAsState()
    // Turns the stored font name into a FontFamily again on each recomposition; the result is
    // passed down to every surah name.
    val fontFamily = getFontFamily(fontName)
    
    // The page count of 2 must match the two tab titles and the two branches of the when below,
    // since the indicator indexes tabPositions by currentPage.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // A scope tied to this composition is needed because animateScrollToPage is a suspend call and
    // cannot run inside a plain click handler.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .height(48.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface
        ) {
            // Because selectedTabIndex reads pagerState.currentPage, swiping the pager also moves
            // the selected tab, so tab and page cannot fall out of step.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = Color.Transparent,
                contentColor = Color.White,
                indicator = { tabPositions ->
                    if (tabPositions.isNotEmpty()) {
                        // The indicator is a translucent primary-colored pill drawn behind the
                        // selected tab instead of the default underline.
                        Box(
                            modifier = with(TabRowDefaults) {
                                // tabIndicatorOffset places and sizes the box over the current
                                // tab's slot; padding comes before clip so the pill sits 4dp
                                // inside the tab bounds.
                                Modifier
                                    .tabIndicatorOffset(tabPositions[pagerState.currentPage])
                                    .fillMaxHeight()
                                    .padding(4.dp)
                                    .clip(MaterialTheme.shapes.extraLarge)
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.7f))
                            }
                        )
                    }
                },
                divider = {}
            ) {
                // List order fixes the page mapping: index 0 is the history tab and index 1 the
                // bookmarks tab, matching the icon choice and the pager branches.
                listOf("السجل", "المحفوظات").forEachIndexed { index, title ->
                    val selected = pagerState.currentPage == index
                    // Tapping a tab animates the pager to that index, and the tab row then follows
                    // the pager.
                    Tab(
                        selected = selected,
                        onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                        modifier = Modifier
                            .padding(4.dp)
                            .clip(MaterialTheme.shapes.extraLarge),
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon comes from the index, so reordering the titles without
                                // changing this check would pair a title with the wrong icon.
                                Icon(
                                    imageVector = if (index == 0) Icons.Filled.History else Icons.Filled.Bookmark,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (selected) Color.White else Color.White.copy(alpha = 0.6f)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // The selected tab shows bold, fully opaque white text, while the
                                // others use white at 60% alpha with normal weight.
                                Text(
                                    text = title,
                                    color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }
                    )
                }
            }
        }

        // weight(1f) gives the pager all the height left under the 48dp tab bar and its 16dp
        // padding.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f)
        ) { page ->
            when (page) {
                // The history page receives the full history list; HistoryList limits how many
                // entries it shows.
                0 -> HistoryList(history, surahs, fontFamily, onSurahClick)
                1 -> BookmarkList(bookmarks, surahs, fontFamily, onSurahClick)
            }
        }
    }
}

/**
 * Shows every bookmark, in the order received, as a card, or an empty message when there are none.
 */
@Composable
fun BookmarkList(
    bookmarks: List<com.torririx.quran.data.local.entities.Bookmark>,
    surahs: List<com.torririx.quran.data.local.entities.Surah>,
    fontFamily: FontFamily,
    onSurahClick: (Int, Int?) -> Unit
) {
    if (bookmarks.isEmpty()) {
        EmptyState("لا توجد محفوظات حالياً")
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp)
        ) {
            // Each bookmark becomes one BookmarkItem; onSurahClick is passed on unchanged as the
            // item's click handler.
            items(bookmarks) { bookmark ->
                BookmarkItem(
                    bookmark = bookmark,
                    surahs = surahs,
                    onBookmarkClick = onSurahClick,
                    fontFamily = fontFamily
                )
            }
        }
    }
}

/**
 * Shows recent reading sessions with date and verse range, or an empty message when the history is
 * empty.
 */
@Composable
fun HistoryList(
    history: List<com.torririx.quran.data.local.entities.History>,
    surahs: List<com.torririx.quran.data.local.entities.Surah>,
    fontFamily: FontFamily,
    onSurahClick: (Int, Int?) -> Unit
) {
    if (history.isEmpty()) {
        EmptyState("سجل القراءة فارغ")
    } else {
        // Cache formatters outside LazyColumn
        val sdf = remember { SimpleDateFormat("yyyy/MM/dd", Locale("ar")) }
        // The pattern "EEEE" gives the full weekday name in the Arabic locale; both formatters use
        // the device's default time zone.
        val dayFormat = remember { SimpleDateFormat("EEEE", Locale("ar")) }
        
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp)
        ) {
            // Only the first 20 entries are shown, in the order received: a history of 35 gives 20
            // cards, and one of 7 gives all 7.
            items(history.take(20)) { item ->
                HistoryCard(item, surahs, onSurahClick, fontFamily, sdf, dayFormat)
            }
        }
    }
}

/**
 * Centered one-line message used by both lists when they have nothing to show.
 */
@Composable
fun EmptyState(message: String) {
    // fillMaxSize makes the box take the whole pager page, so the message sits in the page's
    // middle.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

// Entity types are written in full here because the Bookmark and History icon imports above use
// the same simple names.
@Composable
fun BookmarkItem(
    bookmark: com.torririx.quran.data.local.entities.Bookmark,
    surahs: List<com.torririx.quran.data.local.entities.Surah>,
    onBookmarkClick: (Int, Int?) -> Unit,
    fontFamily: FontFamily
) {
    // A generic name is shown until the surah list has loaded.
    val surahName = surahs.find { it.id == bookmark.surahId }?.nameArabic
        ?: "سورة ${bookmark.surahId.toArabicDigits()}"

    // A tap opens the bookmarked surah at the saved verse number.
    ReadingEntryCard(Icons.Filled.Bookmark, onClick = { onBookmarkClick(bookmark.surahId, bookmark.verseNumber) }) {
        Text(
            text = surahName,
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The verse number is shown with Arabic digits through toArabicDigits.
        Text(
            text = "الآية ${bookmark.verseNumber.toArabicDigits()}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun HistoryCard(
    item: com.torririx.quran.data.local.entities.History,
    surahs: List<com.torririx.quran.data.local.entities.Surah>,
    onSurahClick: (Int, Int?) -> Unit,
    fontFamily: FontFamily,
    sdf: SimpleDateFormat,
    dayFormat: SimpleDateFormat
) {
    // A linear search over the surah list for each card; an unknown id falls back to a name built
    // from the id in Arabic digits.
    val surahName = surahs.find { it.id == item.surahId }?.nameArabic
        ?: "سورة ${item.surahId.toArabicDigits()}"
    // The formatters are shared by the caller; timestamp is epoch milliseconds.
    val date = Date(item.timestamp)

    // A tap passes endVerse, so the reader opens where that session stopped rather than where it
    // began.
    ReadingEntryCard(Icons.Filled.History, onClick = { onSurahClick(item.surahId, item.endVerse) }) {
        // The name takes weight(1f), which pushes the date text to the far end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = surahName,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = fontFamily,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            // Builds the weekday name followed by the numeric date with its digits converted; for
            // example, a timestamp falling on a Friday gives the Arabic weekday name, then
            // yyyy/MM/dd in Arabic digits.
            Text(
                text = "${dayFormat.format(date)} ${sdf.format(date).toArabicDigits()}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // States the session's range as a start verse and an end verse, both in Arabic digits.
        Text(
            text = "من الآية ${item.startVerse.toArabicDigits()} إلى الآية ${item.endVerse.toArabicDigits()}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// The card both list entries share: an icon beside a column of text, the whole card clickable.
@Composable
private fun ReadingEntryCard(icon: ImageVector, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before clickable, so the touch ripple stays inside the rounded 16dp corners that
    // the card shape also draws.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the icon sits beside visible text that describes
            // the entry.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The caller's content runs in ColumnScope and takes all width left after the 24dp
            // icon and the 12dp gap.
            Column(modifier = Modifier.weight(1f), content = content)
        }
    }
}
