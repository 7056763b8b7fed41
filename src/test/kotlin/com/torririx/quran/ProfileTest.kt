/*
 * Tests profile flows end to end: each signs in, edits through profile dialogs or other tabs, and
 * checks both the screen text and the user document in Firestore. State such as admin rights,
 * badges or another member's record is written straight into Firestore, and the tests wait for the
 * AuthViewModel profile flow to reflect it before acting. Time rules are checked against the real
 * clock, and one test moves the default time zone while it runs.
 */
package com.torririx.quran

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.torririx.quran.ui.viewmodel.AuthViewModel
import com.torririx.quran.ui.viewmodel.QuranViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Profile edits and their rules, badges, public profile, hidden and restricted users. */
class ProfileTest : AppTest() {
    /**
     * ViewModelProvider on the activity returns the same AuthViewModel that the screens use, so
     * its profile flow shows what the UI sees.
     */
    private val auth get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]

    private fun user(uid: String): DocumentSnapshot = firestore.collection("users").document(uid).get().result

    /**
     * Waits until the profile has loaded so that later edits act on it.
     */
    private fun signInWithProfile(): String = signIn().also { waitFor { auth.profile.value != null } }

    /** Opens the name (0) or spiritual state (1) dialog, types [text] and saves. */
    private fun edit(which: Int, text: String) {
        // which picks the edit button by position: 0 is the name and 1 is the spiritual state.
        rule.onAllNodesWithContentDescription("تعديل")[which].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        clickText("حفظ")
    }

    private fun tap(text: String) {
        waitForText(text)
        // Unlike clickText, the scroll is not wrapped here, so it fails if the node is not inside
        // a scrollable container.
        rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun seedAuthorWithDua() {
        firestore.collection("users").document(AUTHOR_ID).set(mapOf("displayName" to AUTHOR))
        firestore.collection("duas").document("d1").set(
            mapOf("content" to DUA, "userId" to AUTHOR_ID, "userName" to AUTHOR, "timestamp" to System.currentTimeMillis())
        )
    }

    @Test
    fun nameWithWeeklyLimitStatusAndAvatarChangeAndShow() {
        val uid = signInWithProfile()
        edit(0, "عبد الله")
        waitForText("عبد الله")
        assertEquals("عبد الله", user(uid).getString("displayName"))

        edit(0, "اسم آخر")
        // A second name change within the week is refused with 7 days left, and the stored name is
        // kept.
        waitForText("يمكنك تغيير الاسم مرة واحدة كل أسبوع. تبقي 7 يوم")
        assertEquals("عبد الله", user(uid).getString("displayName"))

        edit(1, "اللهم اجعل القرآن ربيع قلبي")
        waitForText("اللهم اجعل القرآن ربيع قلبي")
        assertEquals("اللهم اجعل القرآن ربيع قلبي", user(uid).getString("spiritualState"))

        rule.onNodeWithContentDescription("Change Avatar").performClick()
        waitForText("اختر صورتك الرمزية")
        // The picker's six avatars come first among its clickable nodes.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[2].performClick()
        // Index 2 is the third avatar, which is stored as p_3.
        waitFor { auth.profile.value?.photoUrl == "p_3" }
        assertEquals("p_3", user(uid).getString("photoUrl"))
    }

    @Test
    fun listedWordWarnsThreeTimesThenBlocksEditsForFiveDays() {
        val uid = signInWithProfile()
        // The same listed word is tried four times: the first three bring numbered warnings and
        // the fourth sets a five-day block. Each try raises profanityAttempts to i + 1, ending at
        // 4.
        listOf("تنبيه (1/3)", "تنبيه (2/3)", "تنبيه (3/3)", "لمدة 5 أيام").forEachIndexed { i, message ->
            edit(0, "يا كلب")
            waitForText(message, substring = true)
            waitFor { auth.profile.value?.profanityAttempts == i + 1 }
        }
        val expiry = user(uid).getLong("profanityBlockExpiry")!!
        // 5 * DAY is 432,000,000 ms. The expiry must fall within the last minute of that span from
        // now, which allows for the time the test takes to run.
        assertTrue(expiry - System.currentTimeMillis() in (5 * DAY - 60_000)..5 * DAY)

        edit(0, "عبد الله")
        waitForText("أنت محظور من التعديل لمدة 5 يوم بسبب كلمات مسيئة")
        // The block refuses even a clean name, and no displayName field has been written at all.
        assertEquals(null, user(uid).getString("displayName"))
    }

    @Test
    fun featuredBadgesStopAtSix() {
        val uid = signInWithProfile()
        // Seven badges with ids 1 to 7 are stored as unlocked in one write.
        setUserField(uid, "badges", (1..7).map { mapOf("id" to "$it", "isUnlocked" to true) })
        // Unlocking them all at once announces only the last.
        waitForText("وسام جديد!")
        clickText("رائع")
        tap("إدارة الأوسمة")
        listOf("القارئ المئة", "حافظ البقرة", "سيد الملك", "المثابر", "مبكر الفجر", "المداوم", "نور الهداية")
            .forEachIndexed { i, title ->
                rule.onAllNodes(hasText(title) and hasAnyAncestor(isDialog()))[0].performScrollTo().performClick()
                // Only the first six taps add a featured badge. The seventh brings the limit
                // message, and the stored list stays at ids 1 to 6.
                if (i < 6) waitFor { auth.profile.value!!.featuredBadges.size == i + 1 }
            }
        waitForText("يمكنك اختيار 6 أوسمة فقط للعرض الأساسي")
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), user(uid).get("featuredBadges"))
    }

    @Test
    fun readingSurahAlMulkUnlocksItsBadgeWithTheDialog() {
        val uid = signInWithProfile()
        clickText("المصحف")
        // A reading at dawn or late at night unlocks a badge of its own in the same write, and the
        // dialog shows only the last; a zone where it is now midday leaves surah 67's badge alone.
        val zone = TimeZone.getDefault()
        // now % DAY is the time since midnight UTC. At 18:00 UTC, 12h − 18h = −6h, which floorMod
        // turns into 18h; that is over 12h, so the result is −6h. The offset always lies in (−12h,
        // 12h] and makes the local time noon.
        val toNoon = Math.floorMod(12 * HOUR - System.currentTimeMillis() % DAY, DAY).let { if (it > 12 * HOUR) it - DAY else it }
        // The offset in milliseconds fits an Int, since 12 hours is 43,200,000 ms.
        TimeZone.setDefault(SimpleTimeZone(toNoon.toInt(), "noon"))
        try {
            // updateHistory is called on the activity's QuranViewModel directly, without going
            // through the reader screen.
            ViewModelProvider(rule.activity)[QuranViewModel::class.java].updateHistory(67, 1, 30)
            waitForText("وسام جديد!")
            waitForText("سيد الملك")
            waitForText("قراءة سورة الملك")
            assertEquals(true, auth.profile.value!!.badges.single { it.id == "3" }.isUnlocked)
            // The stored badge list must hold the exact map for badge 3, including its title.
            assertTrue((user(uid).get("badges") as List<*>).contains(mapOf("id" to "3", "title" to "سيد الملك", "isUnlocked" to true)))
            clickText("رائع")
            waitFor { nodes("وسام جديد!").fetchSemanticsNodes().isEmpty() }
        } finally {
            // Restoring the zone in finally keeps the shifted clock from leaking into other tests.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun publicProfileFromDuaAuthorReportAndAdminBlock() {
        val uid = signInWithProfile()
        seedAuthorWithDua()
        clickText("الدعاء")
        clickText(AUTHOR)
        // Tapping the author's name leaves the feed, so the dua text disappears while the author's
        // profile shows their name.
        waitFor { nodes(DUA).fetchSemanticsNodes().isEmpty() }
        waitForText(AUTHOR)

        rule.onNodeWithContentDescription("إبلاغ").performClick()
        waitForText("إبلاغ عن مخالفة")
        rule.onNode(hasSetTextAction()).performTextReplacement("ينشر كلاماً مسيئاً")
        clickText("إرسال")
        waitForText("تم إرسال البلاغ بنجاح وسيتم مراجعته")
        val report = firestore.collection("reports").get().result.documents.single()
        // The single report document links the reporter, the reported author and the typed reason.
        assertEquals(listOf(uid, AUTHOR_ID, "ينشر كلاماً مسيئاً"), listOf("reporterId", "reportedId", "reason").map { report.getString(it) })

        // Before admin rights are granted, the block action is not offered.
        assertTrue(nodes("حظر المستخدم").fetchSemanticsNodes().isEmpty())
        // The snackbar covers the foot of the screen until it times out on the compose clock.
        rule.mainClock.advanceTimeBy(5_000)
        waitFor { nodes("تم إرسال البلاغ بنجاح وسيتم مراجعته").fetchSemanticsNodes().isEmpty() }
        // Admin rights come from the user document and are written while the profile screen stays
        // open, with no new sign-in.
        setUserField(uid, "isAdmin", true)
        tap("حظر المستخدم")
        waitForText("هذا الحساب محظور حالياً")
        // Blocking sets isBlocked on the author's user document, and the profile then shows the
        // blocked notice.
        assertEquals(true, user(AUTHOR_ID).getBoolean("isBlocked"))
    }

    @Test
    fun hiddenMemberUnhiddenFromSettingsAndAdminLiftsRestriction() {
        val uid = signInWithProfile()
        seedAuthorWithDua()
        clickText("الدعاء")
        waitForText(DUA)
        // The dua card's clickable nodes: author, menu, heart.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(DUA)))[1].performClick()
        clickText("إخفاء العضو")
        waitFor { nodes(DUA).fetchSemanticsNodes().isEmpty() }
        // Hiding a member stores their uid in blockedUsers, which removes their duas from the
        // feed.
        assertEquals(listOf(AUTHOR_ID), user(uid).get("blockedUsers"))

        clickText("الضبط")
        tap("عرض المخفيين")
        waitForText(AUTHOR)
        tap("إظهار")
        // The row disappears once blockedUsers no longer lists the author, and the dua then shows
        // in the feed again.
        waitFor { nodes(AUTHOR).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), user(uid).get("blockedUsers"))
        clickText("الدعاء")
        waitForText(DUA)

        setUserField(uid, "isAdmin", true)
        // rude1 is seeded with four attempts and an expiry three days ahead, making a restricted
        // user for the admin list.
        firestore.collection("users").document("rude1").set(
            mapOf("displayName" to "مستخدم مقيد", "profanityAttempts" to 4L, "profanityBlockExpiry" to System.currentTimeMillis() + 3 * DAY)
        )
        clickText("الضبط")
        tap("عرض المقيّدين")
        waitForText("مستخدم مقيد")
        tap("فك الحظر")
        waitFor { nodes("مستخدم مقيد").fetchSemanticsNodes().isEmpty() }
        // Lifting the restriction zeroes both fields and removes the user's row from the list.
        assertEquals(listOf(0L, 0L), listOf("profanityAttempts", "profanityBlockExpiry").map { user("rude1").getLong(it) })
    }

    private companion object {
        const val AUTHOR_ID = "author1"
        const val AUTHOR = "أبو سعيد"
        const val DUA = "اللهم اغفر لنا ولوالدينا"
        /**
         * HOUR is 3,600,000 ms, so DAY is 86,400,000 ms.
         */
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
