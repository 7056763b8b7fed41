/*
 * Each test seeds duas straight into Firestore, opens the dua tab either signed out or as a
 * signed-in admin, acts through the feed's buttons and menus, and then checks both the stored
 * documents and the screen. The helpers share one pattern: wait for an item's text, pick its
 * clickable siblings by position, and let snackbars time out on the compose clock before touching
 * anything they cover.
 */
package com.torririx.quran

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The dua feed (الدعاء tab), driven from MainActivity. */
class DuaFeedTest : AppTest() {
    /**
     * uid of the seeded author; every seeded dua belongs to this member, never to the signed-in
     * user.
     */
    private val other = "other-member"
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60 * 60 * 1000L

    /** Signs in, makes the user an admin and opens the dua tab; returns the uid. */
    private fun openFeedAsAdmin(): String {
        val uid = signIn()
        setUserField(uid, "isAdmin", true)
        clickText("الدعاء")
        // The feed counts as ready once a text-entry node, the composer, exists.
        waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        return uid
    }

    /** Stores a dua by another member (whose profile exists), [ago] ms old, plus [extra] fields. */
    private fun seedDua(id: String, content: String, ago: Long = 0, extra: Map<String, Any> = emptyMap()) = runBlocking {
        // Creating the author's user document with totalReactions at 0 gives the heart test a
        // counter to watch.
        setUserField(other, "totalReactions", 0)
        // The timestamp is set back by ago; for example, 25 * hour places it 90,000,000 ms in the
        // past.
        val dua = mapOf("content" to content, "timestamp" to System.currentTimeMillis() - ago, "userId" to other, "userName" to "عضو")
        firestore.collection("duas").document(id).set(dua + extra).await()
    }

    private fun stored(collection: String, id: String): DocumentSnapshot =
        runBlocking { firestore.collection(collection).document(id).get().await() }

    /** The item's clickable parts in order: 0 author, 1 menu (icon without label), 2 heart. */
    private fun itemButton(content: String, index: Int) =
        rule.onAllNodes(hasClickAction() and hasParent(hasAnyChild(hasText(content))), useUnmergedTree = true)[index]

    private fun openMenuItem(content: String, item: String) {
        waitForText(content)
        // Index 1 among the item's clickable nodes is the menu icon.
        itemButton(content, 1).performClick()
        clickText(item)
    }

    /** The snackbar covers the input; its timeout runs on the compose clock, so move that on. */
    private fun waitNoticeGone(text: String) = waitFor {
        // Each poll moves the compose clock 500 ms, so the snackbar's own timeout runs out within
        // a few polls.
        rule.mainClock.advanceTimeBy(500)
        nodes(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    private fun post(text: String) {
        // onNode requires exactly one text-entry node, so this fails if a dialog field is also
        // open.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("نشر").performClick()
    }

    @Test
    fun signedOutTabOffersSignInThatOpensProfile() {
        clickText("الدعاء")
        clickText("تسجيل الدخول")
        waitForText("تسجيل الدخول بحساب جوجل")
    }

    @Test
    fun adminPostsDuaSeesLastDayOnlyAndProfanityIsRefused() {
        // A dua 23 hours old falls inside the last day and one 25 hours old falls outside it; both
        // stay stored, but only the first is shown.
        seedDua("recent", "دعاء قبل ساعات", ago = 23 * hour)
        seedDua("old", "دعاء الأمس البعيد", ago = 25 * hour)
        val uid = openFeedAsAdmin()
        waitForText("اكتب دعاءك...")

        post("اللهم اغفر لهذا الكلب")
        // The post with a listed word is refused with the first of three warnings and counted on
        // the user's document.
        waitForText("تنبيه (1/3)", substring = true)
        waitNoticeGone("تنبيه (1/3)")
        assertEquals(1L, stored("users", uid).getLong("profanityAttempts"))

        post("اللهم ارحم والدينا")
        waitForText("اكتب دعاءك...")
        waitForText("اللهم ارحم والدينا")
        val duas = runBlocking { firestore.collection("duas").get().await() }.documents
        // Sorting makes the check independent of fetch order, and it shows that the old dua is
        // still stored although it is hidden from the feed.
        assertEquals(listOf("اللهم ارحم والدينا", "دعاء الأمس البعيد", "دعاء قبل ساعات"), duas.mapNotNull { it.getString("content") }.sorted())
        assertEquals(uid, duas.single { it.getString("content") == "اللهم ارحم والدينا" }.getString("userId"))
        waitForText("دعاء قبل ساعات")
        // The old dua's absence is checked only after the recent one is visible, so the feed has
        // loaded by then.
        assertTrue(nodes("دعاء الأمس البعيد").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun heartTogglesWithAuthorTotalAndCopyFillsClipboard() {
        seedDua("d1", "اللهم اشف مرضانا")
        val uid = openFeedAsAdmin()
        waitForText("اللهم اشف مرضانا")

        // Index 2 is the heart. One tap adds a ❤️ count, records the user's reaction and raises
        // the author's totalReactions.
        itemButton("اللهم اشف مرضانا", 2).performClick()
        waitFor { stored("users", other).getLong("totalReactions") == 1L }
        assertEquals(mapOf("❤️" to 1L), stored("duas", "d1").get("reactions"))
        assertEquals(mapOf(uid to "❤️"), stored("duas", "d1").get("userReactions"))
        // The reaction count is drawn in Arabic-Indic digits.
        waitForText("١")

        itemButton("اللهم اشف مرضانا", 2).performClick()
        waitFor { stored("users", other).getLong("totalReactions") == 0L }
        // Removing the reaction leaves the ❤️ key at 0 rather than deleting it.
        assertEquals(mapOf("❤️" to 0L), stored("duas", "d1").get("reactions"))
        waitFor { nodes("١").fetchSemanticsNodes().isEmpty() }

        openMenuItem("اللهم اشف مرضانا", "نسخ")
        waitForText("تم نسخ الدعاء")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // The copy action places the dua's text as the first item of the primary clip.
        assertEquals("اللهم اشف مرضانا", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun reportCountsOncePerUserAndTenthReportDeletes() {
        seedDua("r1", "دعاء مبلغ عنه")
        // r9 starts with 9 reports from u1 to u9, so a single report from the signed-in user is
        // the tenth.
        seedDua("r9", "دعاء بتسعة بلاغات", extra = mapOf("reportCount" to 9, "reportedBy" to (1..9).map { "u$it" }))
        val uid = openFeedAsAdmin()

        openMenuItem("دعاء مبلغ عنه", "إبلاغ")
        clickText("إساءة")
        waitForText("تم إرسال البلاغ بنجاح")
        assertEquals(1L, stored("duas", "r1").getLong("reportCount"))
        assertEquals(listOf(uid), stored("duas", "r1").get("reportedBy"))
        waitNoticeGone("تم إرسال البلاغ بنجاح")

        openMenuItem("دعاء مبلغ عنه", "إبلاغ")
        clickText("طائفية")
        waitForText("تم إرسال البلاغ بنجاح")
        // A second report by the same user, even with another reason, leaves the count at 1.
        assertEquals(1L, stored("duas", "r1").getLong("reportCount"))

        // The snackbar covers the item menus, so it has to time out before the next menu is
        // opened.
        waitNoticeGone("تم إرسال البلاغ بنجاح")
        openMenuItem("دعاء بتسعة بلاغات", "إبلاغ")
        clickText("إساءة")
        // The tenth report, from a user who is not among u1 to u9, deletes the document, and its
        // card then leaves the feed.
        waitFor { !stored("duas", "r9").exists() }
        waitFor { nodes("دعاء بتسعة بلاغات").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun adminEditsSuspendsAndDeletes() {
        seedDua("e1", "نص قبل التعديل")
        openFeedAsAdmin()

        openMenuItem("نص قبل التعديل", "تعديل التعليق")
        // Matching the field by its current text picks the edit dialog's field rather than the
        // composer.
        rule.onNode(hasSetTextAction() and hasText("نص قبل التعديل")).performTextReplacement("نص بعد التعديل")
        clickText("حفظ")
        waitForText("نص بعد التعديل")
        assertEquals("نص بعد التعديل", stored("duas", "e1").getString("content"))

        openMenuItem("نص بعد التعديل", "إيقاف العضو")
        // Suspending the member sets isBlocked on the author's user document.
        waitFor { stored("users", other).getBoolean("isBlocked") == true }

        openMenuItem("نص بعد التعديل", "حذف التعليق")
        // Deletion takes effect only after this confirmation button is pressed.
        clickText("حذف")
        waitFor { !stored("duas", "e1").exists() }
        waitFor { nodes("نص بعد التعديل").fetchSemanticsNodes().isEmpty() }
    }
}
