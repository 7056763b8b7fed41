/*
 * Base for Robolectric tests that drive the whole app through MainActivity. Its rules first reset
 * shared singletons and then launch the activity. Its helpers wait for, find and click nodes by
 * text, sign in through the profile tab and write Firestore user fields directly. Waiting works by
 * moving the main looper's clock forward as well as real time, so delayed work scheduled on the
 * main thread advances. Subclasses seed data in Firestore, act through the UI and then check the
 * stored documents.
 */
package com.torririx.quran

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.torririx.quran.data.local.QuranDatabase
import com.torririx.quran.stubs.QuranApiServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Launches MainActivity as a phone would, on fresh app state: the process-wide singletons (Room,
 * the settings DataStore, the Firestore and Auth stand-ins) are dropped before each launch, and
 * the app's Quran API base URL points at the replacement server in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * order = 0 makes this reset run before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val freshState = object : ExternalResource() {
        override fun before() {
            // Reading server starts it lazily on the first test; later tests in the same process
            // reuse that running server.
            server
            // Nulling each static instance field by reflection drops the object cached there, so
            // the new activity cannot reach the previous test's database, Firestore or Auth
            // through it.
            QuranDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            FirebaseFirestore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            FirebaseAuth::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // The settings DataStore sits behind a property delegate on the file class
            // SettingsRepositoryKt; what is cleared is the delegate object's own INSTANCE field,
            // not the property.
            val delegate = Class.forName("com.torririx.quran.data.repository.SettingsRepositoryKt")
                .getDeclaredField("settingsDataStore\$delegate").apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the instance that is current after the reset.
     */
    val firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * Runs the main looper forward in steps of 50 ms of its clock (debounce and other delays on
     * the main dispatcher only move with it) until the condition holds.
     */
    fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) {
        // The timeout is measured in wall-clock time, not looper time. With the default 10_000 ms,
        // the loop keeps turning until the condition holds or ten real seconds pass, and each turn
        // moves the looper clock 50 ms.
        val end = System.currentTimeMillis() + timeout
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition still not met after $timeout ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep gives other threads a moment to run between turns.
            Thread.sleep(5)
        }
        // Settles pending compose work so the caller sees the frame that met the condition.
        rule.waitForIdle()
    }

    fun waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        waitFor(timeout) { nodes(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * useUnmergedTree finds text even when it sits inside a merged node such as a button.
     */
    fun nodes(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)

    fun clickText(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // The click target is looked up in the merged tree, where the text belongs to its
        // clickable parent. When several nodes share the text, the first one is taken.
        val node = rule.onAllNodes(hasText(text, substring = substring))[0]
        // performScrollTo throws for a node that is not inside a scrollable container, so its
        // failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** Puts a Google account on the device and signs in through the profile tab. */
    fun signIn(email: String = "reader@example.com", name: String = "قارئ التجربة"): String {
        val account = Account(email, "com.google")
        val accountManager = AccountManager.get(ApplicationProvider.getApplicationContext())
        // The account is added to Robolectric's shadow AccountManager, with the display name
        // stored as the "name" user data.
        shadowOf(accountManager).addAccount(account)
        accountManager.setUserData(account, "name", name)
        clickText("الملف الشخصي")
        clickText("تسجيل الدخول بحساب جوجل")
        waitFor { FirebaseAuth.getInstance().currentUser != null }
        // The uid is read only after waitFor has seen currentUser become non-null, so the !!
        // cannot fail here.
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    fun setUserField(uid: String, field: String, value: Any) = runBlocking {
        // SetOptions.merge writes just this field and keeps every other field of the document.
        firestore.collection("users").document(uid).set(mapOf(field to value), com.google.firebase.firestore.SetOptions.merge()).await()
    }

    companion object {
        val server: QuranApiServer by lazy { QuranApiServer().start() }
    }
}
