/*
 * Goes through a sign-in, a sign-out and two more sign-ins, checking the user's Firestore
 * document, the profile name and the Room rows that sync writes. Between sessions, data is written
 * directly into the in-memory Firestore, so each later sign-in has to pull it down into Room. A
 * second test signs in without any Google account and expects the error.
 */
package com.torririx.quran

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.torririx.quran.data.local.QuranDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Google sign-in on the profile tab, cloud sync into Room, and sign-out from the settings tab. */
class SignInTest : AppTest() {
    @Test
    fun signInShowsProfileAndSyncsCloudDataSignOutReturnsToSignIn() {
        val uid = signIn()
        waitForText("قارئ التجربة")
        // The stub's get() returns an already completed task, so its result is read at once inside
        // the poll.
        waitFor { firestore.collection("users").document(uid).get().result.exists() }

        clickText("الضبط")
        // onAllNodes allows several matches where onNode would fail, and the first match is
        // clicked.
        rule.onAllNodes(hasText("تسجيل الخروج"))[0].performScrollTo().performClick()
        waitForText("تسجيل الدخول بحساب جوجل")

        // Cloud data for this uid, written elsewhere, comes down on the next sign-in.
        val user = firestore.collection("users").document(uid)
        user.collection("history").document("1")
            .set(mapOf("surahId" to 36L, "startVerse" to 1L, "endVerse" to 12L, "timestamp" to System.currentTimeMillis()))
        user.collection("bookmarks").document("7").set(mapOf("surahId" to 18L, "verseNumber" to 10L, "note" to null))
        clickText("تسجيل الدخول بحساب جوجل")
        waitForText("قارئ التجربة")
        val dao = QuranDatabase.getDatabase(ApplicationProvider.getApplicationContext()).quranDao()
        waitFor { runBlocking { dao.getRecentHistory().first() }.any { it.surahId == 36 && it.endVerse == 12 } }
        // The id 7 has to match the cloud document's name, so sync keeps the cloud id as the Room
        // key.
        waitFor { runBlocking { dao.getAllBookmarks().first() }.any { it.id == 7L && it.surahId == 18 && it.verseNumber == 10 } }

        // A later sign-in syncs again (bookmark 8 shows it has run) and keeps one row per cloud reading.
        clickText("الضبط")
        rule.onAllNodes(hasText("تسجيل الخروج"))[0].performScrollTo().performClick()
        user.collection("bookmarks").document("8").set(mapOf("surahId" to 19L, "verseNumber" to 1L, "note" to null))
        clickText("تسجيل الدخول بحساب جوجل")
        waitFor { runBlocking { dao.getAllBookmarks().first() }.any { it.id == 8L } }
        assertEquals(1, runBlocking { dao.getRecentHistory().first() }.count { it.surahId == 36 })
    }

    @Test
    fun signInWithNoGoogleAccountShowsTheError() {
        clickText("الملف الشخصي")
        clickText("تسجيل الدخول بحساب جوجل")
        waitForText("فشل تسجيل الدخول", substring = true)
        // The sign-in button is still there, so a failed attempt leaves the tab signed out.
        assertTrue(nodes("تسجيل الدخول بحساب جوجل").fetchSemanticsNodes().isNotEmpty())
    }
}
