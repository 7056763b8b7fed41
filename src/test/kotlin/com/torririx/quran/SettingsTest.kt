/*
 * Changes settings through the UI and checks each one in three ways: the SettingsRepository's
 * stored flows, what the screen draws, and that both still hold after the activity is recreated.
 * The theme is checked by drawing the decor view into a bitmap under Robolectric's native graphics
 * and measuring the brightness of one background pixel. Fonts are checked through the text layout
 * of a verse, so the size and family compared are the ones actually used to draw it.
 */
package com.torririx.quran

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.torririx.quran.data.local.QuranDatabase
import com.torririx.quran.data.local.entities.History
import com.torririx.quran.data.repository.SettingsRepository
import com.torririx.quran.ui.theme.RuqaaFont
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The settings tab and the reading sheet, shown at once and kept. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    /**
     * Built from the current activity on each use, so it still works after recreate() replaces
     * that activity.
     */
    private val settings get() = SettingsRepository(rule.activity)

    /** Luminance (0..255) of the screen's background, left of the content's 16 dp padding. */
    private fun backgroundLuminance(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The pixel is 4 px in from the left edge, inside the 16 dp side padding, so it shows the
        // background rather than content.
        val pixel = bitmap.getPixel(4, view.height / 2)
        // These are Rec. 601 luma weights: white (255, 255, 255) gives (76245 + 149685 + 29070) /
        // 1000 = 255, and black gives 0.
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
    }

    @Test
    fun settingsTabChangesShowAtOnceAndSurviveRecreation() {
        // A history row makes the continue-reading card appear, so the later check that it is gone
        // does show the setting at work.
        runBlocking { QuranDatabase.getDatabase(rule.activity).quranDao().insertHistory(History(surahId = 1, startVerse = 1, endVerse = 3)) }
        waitForText("متابعة القراءة")
        clickText("الضبط")
        clickText("الثيم الأرجواني")
        clickText("فاتح")
        // Light mode is stored as 1.
        waitFor { runBlocking { settings.themeMode.first() } == 1 }
        assertTrue(backgroundLuminance() > 200)
        clickText("داكن")
        // The first two toggles are taken to be the continue-reading card switch and the play
        // button switch, in that order, as the wait below confirms.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { runBlocking { !settings.showContinueReading.first() && !settings.showPlayButton.first() } }
        assertTrue(backgroundLuminance() < 60)
        // The purple theme is stored as id 2.
        assertEquals(2, runBlocking { settings.themeId.first() })

        // recreate() builds a new activity, so everything checked after it has to come from the
        // kept settings and not from the old activity's state.
        rule.activityRule.scenario.recreate()
        waitForText("الثيم الأرجواني")
        rule.onNodeWithText("الثيم الأرجواني").assertIsSelected()
        rule.onNodeWithText("داكن").assertIsSelected()
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        assertTrue(backgroundLuminance() < 60)

        clickText("المصحف")
        waitForText("الفاتحة")
        // The card's setting is off, so its heading is gone even though a history row exists.
        assertTrue(nodes("متابعة القراءة").fetchSemanticsNodes().isEmpty())
        clickText("الفاتحة")
        waitForText("ٱلۡحَمۡدُ", substring = true)
        // With the play button setting off, the detail page has no node with that button's
        // description.
        assertTrue(rule.onAllNodes(hasContentDescription("تمرير")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun readingSheetChangesVerseFontAndSizeAndKeepsThem() {
        clickText("الفاتحة")
        waitForText("ٱلۡحَمۡدُ", substring = true)
        rule.onNodeWithContentDescription("الإعدادات").performClick()
        waitForText("إعدادات القراءة")
        // The font-size slider is the only node with SetProgress; asking for 30 moves it as a drag
        // would.
        rule.onNode(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        clickText("رقعة")
        // 14..40 in 14 steps: 30 snaps to the nearest step, 30.71.
        waitFor { runBlocking { settings.fontFamily.first() == "رقعة" && settings.fontSize.first() in 30f..31f } }

        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNode(hasText("ٱلۡحَمۡدُ", substring = true)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // The size is compared with the stored value rather than 30, because the slider snaps to a
        // step.
        assertEquals(runBlocking { settings.fontSize.first() }.sp, layouts.single().layoutInput.style.fontSize)
        assertEquals(RuqaaFont, layouts.single().layoutInput.style.fontFamily)
    }
}
