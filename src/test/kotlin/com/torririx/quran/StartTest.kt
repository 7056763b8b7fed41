/*
 * Waits for the startup import to fill Room with 114 surahs, 30 juzs and Al-Fatiha's 7 verses. It
 * then prints the text of every semantics node on the first screen and saves a PNG of the drawn
 * window.
 */
package com.torririx.quran

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import com.torririx.quran.data.local.QuranDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: opens the app, prints its first screen and saves a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun opensOnQuranTabWithDataFilled() {
        waitForText("الفاتحة")
        val dao = QuranDatabase.getDatabase(ApplicationProvider.getApplicationContext()).quranDao()
        waitFor { runBlocking { dao.getVersesForSurah(1).first().size } == 7 }
        assertEquals(114, runBlocking { dao.getAllSurahs().first().size })
        assertEquals(30, runBlocking { dao.getAllJuzs().first().size })

        // Walks each root's semantics tree level by level; generateSequence stops at the first
        // level with no children, and flatten yields every node once.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        println("== MainActivity, first screen ==\n" + texts.joinToString("\n"))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the test's working directory; Bitmap.compress ignores the
        // quality value for PNG, which is lossless.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
