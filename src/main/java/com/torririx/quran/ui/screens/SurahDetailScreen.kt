/*
 * Renders one surah, or one juz when isJuz is true, as a single block of annotated verse text
 * inside a themed frame. A rounded highlight marks the current verse, a play mode steps that
 * highlight forward on a timer, and a bottom sheet changes the font size and family. Verses,
 * bookmarks and reading settings arrive from the two view models as collected flows; local state
 * holds the current verse index, the play flag, the text layout and a one-shot scroll latch.
 * Loading runs first, keyed on surahId and isJuz. Once the text has been laid out, an opening
 * effect scrolls to initialVerse until the user scrolls or presses play, and every change of the
 * current verse is written to history as a real verse number.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torririx.quran.ui.theme.darken
import com.torririx.quran.ui.theme.getFontFamily
import com.torririx.quran.ui.theme.toArabicDigits
import com.torririx.quran.ui.viewmodel.QuranViewModel
import com.torririx.quran.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.delay

/**
 * surahId is the juz number when isJuz is true. initialVerse is matched against numberInSurah, not
 * against the list position. onNavigateToSurah gets the neighbouring id in the same mode, which is
 * only passed when it is inside the checked bounds. The opt-in is needed for the Material 3 bottom
 * sheet APIs used at the end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurahDetailScreen(
    surahId: Int,
    initialVerse: Int = 1, // ستصل بالرقم الحقيقي (1، 2، 3...)
    isJuz: Boolean = false,
    viewModel: QuranViewModel,
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit,
    onNavigateToSurah: (Int) -> Unit = {}
) {
    // Each collectAsState recomposes the screen when its flow emits. verses is the one list that
    // both loadSurahVerses and loadJuzVerses fill, and every index-based step below reads from it.
    val surahs by viewModel.surahs.collectAsState()
    val juzs by viewModel.juzs.collectAsState()
    val bookmarks by viewModel.bookmarks.collectAsState()
    val verses by viewModel.verses.collectAsState()
    val isLoadingVerses by viewModel.isLoadingVerses.collectAsState()

    // Only one lookup runs, chosen by isJuz, and the other value stays null. If the list is still
    // empty or no id matches, the title falls back to a generic label; for example, juz 5 missing
    // from juzs gives the juz label followed by 5.
    val surah = if (!isJuz) surahs.find { it.id == surahId } else null
    val juz = if (isJuz) juzs.find { it.id == surahId } else null
    val surahNameArabic = if (isJuz) (juz?.nameArabic ?: "الجزء $surahId") else (surah?.nameArabic ?: "السورة")

    // The neighbour ids are plain arithmetic and can fall outside the valid range, for example 0
    // on the first item or 115 after the last surah. The bottom bar checks the bounds before it
    // labels or navigates.
    val previousItemId = surahId - 1
    val nextItemId = surahId + 1

    val currentTheme by settingsViewModel.currentTheme.collectAsState()
    val showPlayButton by settingsViewModel.showPlayButton.collectAsState()
    val fontSize by settingsViewModel.fontSize.collectAsState()
    val currentFontName by settingsViewModel.fontFamily.collectAsState()
    // The stored font name is mapped to the family used for the verse text. Verse numbers use a
    // fixed family chosen further down, so they keep their script whatever font is picked here.
    val fontFamily = getFontFamily(currentFontName)
    // A juz is bookmarked at its start, the surah and verse where it opens.
    val isBookmarked = bookmarks.any { if (isJuz) it.surahId == juz?.startSurah && it.verseNumber == juz?.startVerse else it.surahId == surahId }

    // isPlaying drives both the auto-advance loop and the follow-scroll effect. Any tap on the
    // text sets it back to false.
    var isPlaying by remember { mutableStateOf(false) }
    // نبدأ العد من 0 هنا لأن الـ annotations تبدأ من 0 داخل الـ string
    var currentVerseIndex by remember { mutableIntStateOf(0) }
    // Set once to initialVerse by the opening effect and then sent with every history update.
    // History therefore records where this reading started as well as where it now is.
    var sessionStartVerse by remember { mutableIntStateOf(1) }
    var showFontSettings by remember { mutableStateOf(false) }
    // listState is shared by the opening scroll, the follow scroll during play and the watcher
    // that latches hasScrolledOnOpen.
    val listState = rememberLazyListState()
    val sheetState = rememberModalBottomSheetState()
    // A one-way latch that starts false and is only ever set to true. After that, the opening
    // effect no longer moves the list, even when a font change produces a new text layout.
    var hasScrolledOnOpen by remember { mutableStateOf(false) }
    // Filled by onTextLayout of the ClickableText. It is null until the text is first measured, so
    // every step that turns a character offset into a position waits for it.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    // These theme colors are keys of the combinedText remember, so a theme change rebuilds the
    // whole annotated string.
    val textColor = MaterialTheme.colorScheme.onBackground
    val accentColor = MaterialTheme.colorScheme.primary
    val bgColor = MaterialTheme.colorScheme.background
    // الحصول على خط قرآني ثابت لأرقام الآيات (حتى لو كان الخط المختار إنجليزي)
    val verseNumberFont = getFontFamily("Othmani")

    // All verses are joined into one AnnotatedString so they wrap together like a page. Each verse
    // gets a "verse" annotation whose item is its 0-based list index. The annotation covers the
    // text, one space and the bracketed number, but not the separator space after it. For example,
    // if the first verse is 10 characters and its bracketed number is 3 characters, annotation "0"
    // spans offsets 0 until 14, the separator sits at 14, and verse 1 starts at 15.
    val combinedText = remember(verses, fontSize, fontFamily, accentColor, textColor, verseNumberFont) {
        buildAnnotatedString {
            verses.forEachIndexed { index, verse ->
                // تنظيف البسملة إذا كانت مدمجة في أول آية
                val cleanText = if (!isJuz && surahId != 1 && verse.numberInSurah == 1) {
                    verse.text.removePrefix("بِسْم. ٱللَّهِ ٱلرَّحْمَٰنِ ٱلرَّحِيمِ")
                        .removePrefix("بِسْمِ ٱللَّهِ ٱلرَّحْمَٰنِ ٱلرَّحِيمِ")
                        .removePrefix("بِسْمِ اللَّهِ الرَّحْمَنِ الرَّحِيمِ")
                        .trim()
                } else {
                    verse.text.trim()
                }

                // 1. منطقة النص القابلة للضغط والتلوين
                pushStringAnnotation(tag = "verse", annotation = index.toString())
                // The outer span sets the text color for the whole annotated range. The nested
                // span then overrides color, size and family for the verse number only.
                withStyle(style = SpanStyle(color = textColor)) {
                    append(cleanText)
                    append(" ")
                    // 2. رقم الآية بخط قرآني
                    withStyle(
                        style = SpanStyle(
                            color = accentColor,
                            fontSize = (fontSize * 0.75).sp,
                            fontFamily = verseNumberFont
                        )
                    ) {
                        // The number is drawn at three quarters of the reading size, for example
                        // 18sp when fontSize is 24.
                        append("﴿${verse.numberInSurah.toArabicDigits()}﴾")
                    }
                }
                // withStyle pops its own styles, so this pop closes the verse annotation. Without
                // it, every later verse would nest inside the first verse's annotation.
                pop()

                // The separator space lies outside every annotation. A tap on it finds no verse
                // and leaves the selection unchanged.
                append(" ")
            }
        }
    }

    // Computed once per combinedText and read by the highlight drawing, which runs on every draw
    // pass. The effects below run the same annotation query themselves.
    val verseRanges = remember(combinedText) {
        combinedText.getStringAnnotations(tag = "verse", start = 0, end = combinedText.length)
    }
    // The default fling is taken explicitly here and handed to the LazyColumn.
    val flingBehavior = ScrollableDefaults.flingBehavior()

    // Runs again whenever the target id or the mode changes. It also turns playback off, so the
    // timer loop does not carry on into the newly loaded list.
    LaunchedEffect(surahId, isJuz) {
        if (isJuz) viewModel.loadJuzVerses(surahId) else viewModel.loadSurahVerses(surahId)
        isPlaying = false
    }

    // تحديد الآية الحالية ونقطة البداية عند الفتح
    // يعمل عند وصول الآيات أو تغيّر تخطيط النص، ويتوقف بعد أن يبدأ المستخدم القراءة
    LaunchedEffect(verses, textLayoutResult) {
        // Copied to a local so the null check smart-casts. A delegated state property cannot be
        // smart-cast.
        val layout = textLayoutResult
        if (verses.isNotEmpty() && layout != null && !hasScrolledOnOpen) {
            // In juz mode numberInSurah can repeat across surahs, so the first match wins. If no
            // verse matches, indexOfFirst returns -1 and coerceAtLeast turns it into 0, the first
            // verse.
            val targetIndex = verses.indexOfFirst { it.numberInSurah == initialVerse }.coerceAtLeast(0)
            currentVerseIndex = targetIndex
            sessionStartVerse = initialVerse

            // The annotation for the target index gives the verse's first character. The bounding
            // box of that character locates the verse inside the laid-out text.
            val annotation = combinedText.getStringAnnotations(tag = "verse", start = 0, end = combinedText.length)
                .find { it.item == targetIndex.toString() }

            annotation?.let {
                val boundingBox = layout.getBoundingBox(it.start)
                // The scroll offset is in pixels, so 150f leaves a pixel margin above the target.
                // For example, a verse whose box top is 900 px gives an offset of 750.
                listState.scrollToItem(1, (boundingBox.top - 150f).toInt())
            }
        }
    }
    // مراقب اللمس أو التشغيل لإيقاف تأثير "العودة التلقائية"
    LaunchedEffect(listState.isScrollInProgress, isPlaying) {
        // The effect restarts when either key changes. Either a scroll in progress or playback
        // latches the flag, and this effect never clears it.
        if (listState.isScrollInProgress || isPlaying) hasScrolledOnOpen = true
    }

    // الـ Effect الخاص بالسجل: يحوّل الـ Index إلى رقم الآية الحقيقي
    LaunchedEffect(currentVerseIndex, verses) {
        if (verses.isNotEmpty()) {
            // History is stored by real verse number, so the list index is converted here. The
            // isNotEmpty guard covers the first composition, before verses arrive. A juz's verses
            // carry their own surah.
            val actualVerseNum = verses[currentVerseIndex].numberInSurah
            // Runs on every index change, including each auto-advance step, so history follows
            // playback verse by verse.
            viewModel.updateHistory(verses[currentVerseIndex].surah?.number ?: surahId, sessionStartVerse, actualVerseNum)
        }
    }

    // التمرير التلقائي إلى الآية الحالية أثناء التشغيل
    LaunchedEffect(currentVerseIndex, isPlaying, textLayoutResult) {
        // The list only follows the highlight while playing. A tap changes the index but also
        // stops playback, so no scroll happens after a tap.
        val layout = textLayoutResult
        if (isPlaying && verses.isNotEmpty() && layout != null) {
            val annotation = combinedText.getStringAnnotations(tag = "verse", start = 0, end = combinedText.length)
                .find { it.item == currentVerseIndex.toString() }

            annotation?.let {
                val boundingBox = layout.getBoundingBox(it.start)
                // The margin here is 300 px instead of the 150 px used on open. A new index
                // restarts the effect, which cancels any scroll animation still running.
                val targetY = boundingBox.top - 300f
                listState.animateScrollToItem(1, scrollOffset = targetY.toInt())
            }
        }
    }



    // محرك الحركة التلقائية
    LaunchedEffect(isPlaying) {
        // The loop stops at the last verse. Turning play off restarts the effect and cancels a
        // pending delay. Worked delays: a 40-character verse waits 4000 ms, a 10-character verse
        // is raised to 1500 ms, and a 200-character verse is cut to 12000 ms.
        if (isPlaying) {
            while (isPlaying && currentVerseIndex < verses.size - 1) {
                // حساب التأخير: كلما طالت الآية زاد وقت البقاء عليها
                val textLength = verses.getOrNull(currentVerseIndex)?.text?.length ?: 50

                // معادلة: 100ms لكل حرف، مع وضع حد أقصى (12 ثانية) للآيات الطويلة جداً
                // وحد أدنى (1.5 ثانية) للآيات القصيرة
                val delayDuration = (textLength * 100L).coerceIn(1500L, 12000L)

                delay(delayDuration)
                // The flag is checked again after the wait, so no step is taken if play was
                // switched off meanwhile.
                if (isPlaying) currentVerseIndex++
            }
            // Reaching the last verse turns playback off, and the button shows play again. With an
            // empty list, size - 1 is -1, so the loop never runs and playback stops at once.
            if (currentVerseIndex >= verses.size - 1) isPlaying = false
        }
    }

    // A custom 45dp top bar, a bottom navigation bar and the framed reading area as the content.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth().height(45.dp),
                color = Color.Transparent
            ) {
                // The settings and bookmark group sits at the start, and the title with the back
                // arrow sits at the end, with a weighted spacer between them. A Row follows layout
                // direction, so in a right-to-left layout the two groups swap sides.
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically // توسيط عمودي شامل لكل العناصر
                ) {
                    // المجموعة اليسرى: إعدادات + حفظ
                    Row(verticalAlignment = Alignment.Top) {
                        // Opens the font bottom sheet composed at the end of this function.
                        IconButton(onClick = { showFontSettings = true }) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = "الإعدادات",
                                modifier = Modifier.size(20.dp)
                            )
                        }

                        // In juz mode the toggle uses the juz's start surah and verse, the same
                        // pair that isBookmarked checks. If the juz has not been found yet, the
                        // click does nothing. In surah mode only the surah id is passed.
                        IconButton(
                            onClick = { if (isJuz) juz?.let { viewModel.toggleBookmark(it.startSurah, it.startVerse) } else viewModel.toggleBookmark(surahId) }
                        ) {
                            Icon(
                                imageVector = if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                contentDescription = "حفظ",
                                modifier = Modifier.size(20.dp),
                                tint = accentColor
                            )
                        }
                    }

                    // مسافة مرنة تفصل بين اليسار واليمين
                    Spacer(modifier = Modifier.weight(1f))

                    // المجموعة اليمنى: اسم السورة + السهم
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same fallback title as computed above, so it can show a generic label
                        // before the lists load.
                        Text(
                            text = surahNameArabic,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = accentColor
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // The auto-mirrored arrow flips with layout direction.
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "رجوع",
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
                color = MaterialTheme.colorScheme.surface
            ) {
                // Holds the previous pill, the optional play button and the next pill. Each pill
                // has weight 1, so the two split whatever width the play button leaves.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .padding(start = 12.dp, end = 12.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // الزر الأول (اليسار)
                    Surface(
                        onClick = {
                            if (previousItemId >= 1) onNavigateToSurah(previousItemId)
                        },
                        modifier = Modifier.weight(1f).height(38.dp).padding(horizontal = 4.dp),
                        shape = RoundedCornerShape(19.dp),
                        color = Color.White.copy(alpha = 0.10f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // In juz mode a label appears only when the id is at least 1. In surah
                            // mode the label is the neighbour's name, or empty when no surah
                            // matches. ifEmpty then shows the generic word; on surah 1, for
                            // example, id 0 matches nothing, the generic word shows and the click
                            // is ignored.
                            Text(
                                text = (if (isJuz) {
                                    if (previousItemId >= 1) "جزء ${previousItemId.toArabicDigits()}" else ""
                                } else {
                                    surahs.find { it.id == previousItemId }?.nameArabic ?: ""
                                }).ifEmpty { "السابق" },
                                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // زر التشغيل بمسافة جانبية صغيرة جداً
                    if (showPlayButton) {
                        // Shown only when the setting allows it. Toggling isPlaying restarts both
                        // the auto-advance loop and the follow-scroll effect.
                        FloatingActionButton(
                            onClick = { isPlaying = !isPlaying },
                            modifier = Modifier
                                .size(42.dp)
                                .padding(2.dp),
                            shape = CircleShape,
                            containerColor = accentColor,
                            contentColor = Color.White,
                            elevation = FloatingActionButtonDefaults.elevation(
                                defaultElevation = 0.dp,
                                pressedElevation = 0.dp
                            )
                        ) {
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "تمرير",
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }

                    // الزر الأخير (اليمين)
                    Surface(
                        onClick = {
                            if (nextItemId <= (if (isJuz) 30 else 114)) onNavigateToSurah(nextItemId)
                        },
                        modifier = Modifier.weight(1f).height(38.dp).padding(horizontal = 4.dp),
                        shape = RoundedCornerShape(19.dp),
                        color = Color.White.copy(alpha = 0.10f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The click checks fixed upper bounds of 30 in juz mode and 114 in
                            // surah mode. The surah label depends on the list lookup instead. On
                            // surah 114, id 115 finds no name, so the generic word shows and the
                            // click is ignored.
                            Text(
                                text = (if (isJuz) {
                                    if (nextItemId <= 30) "جزء ${nextItemId.toArabicDigits()}" else ""
                                } else {
                                    surahs.find { it.id == nextItemId }?.nameArabic ?: ""
                                }).ifEmpty { "التالية" },
                                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        },
        containerColor = bgColor
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 2.dp), // padding بسيط لإظهار الإطار كاملاً
            contentAlignment = Alignment.Center
        ) {
            // الإطار المختار
            Image(
                painter = painterResource(id = currentTheme.verseFrame),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            // While loading, only the spinner sits over the frame. The LazyColumn is not composed,
            // so onTextLayout does not fire until loading ends.
            if (isLoadingVerses) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                // Items in order: top spacer at index 0, header at 1, the opening formula at 2,
                // all verse text at 3 and bottom spacer at 4. Both scroll effects target index 1.
                LazyColumn(
                    modifier = Modifier
                        .padding(horizontal = 35.dp, vertical = 25.dp) // مسافة آمنة داخل الإطار
                        .fillMaxSize(),
                    state = listState,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    flingBehavior = flingBehavior
                ) {
                    item { Spacer(modifier = Modifier.height(35.dp)) }

                    item {
                        // ترويسة السورة النحيفة
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(85.dp)
                                .padding(vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(id = currentTheme.surahFrame),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.FillBounds
                            )
                            Text(
                                text = surahNameArabic,
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold,
                                color = accentColor.darken(0.70f),
                                textAlign = TextAlign.Center
                            )
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                    }

                    // البسملة
                    item {
                        // Shown for every surah except the first and the ninth, and never in juz
                        // mode. The item stays in the list even when empty, so the item indices do
                        // not shift.
                        if (!isJuz && surahId != 1 && surahId != 9) {
                            Text(
                                text = "بِسْم. ٱللَّهِ ٱلرَّحْمَٰنِ ٱلرَّحِيمِ",
                                color = accentColor.darken(0.60f),
                                fontSize = (fontSize + 4f).sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = verseNumberFont,
                                modifier = Modifier.padding(vertical = 16.dp)
                            )
                        }
                    }

                    item {
                        // One ClickableText holds every verse, so taps and the highlight work
                        // through character offsets and verse annotations, not separate list
                        // items. A tap stops playback and selects the verse under the tapped
                        // offset; a tap on a separator selects nothing. The line height is 2.2
                        // times the font size, for example 52.8sp at size 24, which leaves room
                        // for the highlight pills.
                        ClickableText(
                            text = combinedText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                                .drawBehind {
                                    // The lambda reads currentVerseIndex and textLayoutResult
                                    // during drawing. A change to either redraws the highlight
                                    // without rebuilding the text.
                                    val layout = textLayoutResult
                                    if (verses.isNotEmpty() && layout != null) {
                                        val annotation = verseRanges.find { it.item == currentVerseIndex.toString() }
                                        annotation?.let {
                                            val start = it.start
                                            val end = it.end

                                            // The end offset is exclusive. If a verse ends exactly
                                            // at a line break, endLine is the following line, and
                                            // its empty segment is skipped by the lineStart <
                                            // lineEnd check.
                                            val startLine = layout.getLineForOffset(start)
                                            val endLine = layout.getLineForOffset(end)

                                            // Draws one pill per line the verse covers. The first
                                            // line starts at the verse start, the last line ends
                                            // at the verse end, and middle lines use the full line
                                            // bounds.
                                            for (line in startLine..endLine) {
                                                val lineStart = if (line == startLine) start else layout.getLineStart(line)
                                                val lineEnd = if (line == endLine) end else layout.getLineEnd(line)

                                                if (lineStart < lineEnd) {
                                                    // In right-to-left text the start position can lie
                                                    // to the right of the end position, hence the min
                                                    // and max below.
                                                    val startX = layout.getHorizontalPosition(lineStart, true)
                                                    val endX = layout.getHorizontalPosition(lineEnd, true)
                                                    val lineTop = layout.getLineTop(line)
                                                    val lineBottom = layout.getLineBottom(line)

                                                    val left = minOf(startX, endX)
                                                    val right = maxOf(startX, endX)

                                                    // The pill grows 6dp outward on each side and
                                                    // shrinks 2dp inward top and bottom. For example, on
                                                    // a 60 px line at density 2 the pill is 52 px high,
                                                    // and the corner radius is 30, half the unpadded
                                                    // line height.
                                                    val pillPaddingHorizontal = 6.dp.toPx()
                                                    val pillPaddingVertical = 2.dp.toPx()
                                                    val pillHeight = lineBottom - lineTop

                                                    // رسم تظليل الآية بشكل مدور
                                                    drawRoundRect(
                                                        color = accentColor.copy(alpha = 0.15f),
                                                        topLeft = Offset(
                                                            x = left - pillPaddingHorizontal,
                                                            y = lineTop + pillPaddingVertical
                                                        ),
                                                        size = Size(
                                                            width = (right - left) + (pillPaddingHorizontal * 2),
                                                            height = pillHeight - (pillPaddingVertical * 2)
                                                        ),
                                                        cornerRadius = CornerRadius(x = pillHeight / 2f, y = pillHeight / 2f)
                                                    )
                                                }
                                            }
                                        }
                                    }
                                },
                            style = LocalTextStyle.current.copy(
                                color = textColor,
                                fontSize = fontSize.sp,
                                fontFamily = fontFamily,
                                textAlign = TextAlign.Center,
                                lineHeight = (fontSize * 2.2).sp
                            ),
                            onTextLayout = { textLayoutResult = it },
                            onClick = { offset ->
                                if (isPlaying) isPlaying = false
                                val newIndex = combinedText.getStringAnnotations(tag = "verse", start = offset, end = offset).firstOrNull()?.item?.toInt()
                                newIndex?.let { currentVerseIndex = it }
                            }
                        )
                    }

                    item { Spacer(modifier = Modifier.height(35.dp)) }
                }
            }
        }
    }

    // Composed outside the Scaffold and only while the flag is true. Dismissing the sheet clears
    // the flag.
    if (showFontSettings) {
        ModalBottomSheet(onDismissRequest = { showFontSettings = false }, sheetState = sheetState) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("إعدادات القراءة", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(16.dp))
                // toInt truncates the fractional slider value shown in the label.
                Text("حجم الخط: ${fontSize.toInt()}")
                // 13 steps across 14..40 give 15 stops about 1.86 apart. The second stop is
                // roughly 15.86, which the label shows as 15.
                Slider(value = fontSize, onValueChange = { settingsViewModel.setFontSize(it) }, valueRange = 14f..40f, steps = 13)
                Spacer(modifier = Modifier.height(8.dp))
                Text("نوع الخط")
                Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per font name, selected by comparing names. Choosing a font changes
                    // fontFamily, a key of combinedText, so the text and its layout are rebuilt.
                    settingsViewModel.allFonts.forEach { font ->
                        FilterChip(selected = currentFontName == font, onClick = { settingsViewModel.setFontFamily(font) }, label = { Text(font) })
                    }
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
