package com.example

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.data.ApiClient
import com.example.data.ApiService
import com.example.data.PreferencesManager
import com.example.data.User
import com.example.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Starts the server replacement in-process on a free port and points the app at it, with the
 * test WorkManager in place of the one the host would start. With signedIn, the session of a
 * seeded user "alice" is stored, as a login would leave it.
 */
class StubServerRule(private val signedIn: Boolean = true) : ExternalResource() {
    val server = StubServer()
    lateinit var url: String
    var userId = 0
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs: PreferencesManager get() = PreferencesManager(context)

    /** Calls the server through the app's own ApiService, e.g. to set a scene up. */
    fun <T> call(block: suspend ApiService.() -> T): T = runBlocking { ApiClient.getService(url).block() }

    override fun before() {
        url = server.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        prefs.setApiUrl(url)
        if (signedIn) {
            userId = server.createUser("alice", "secret1", "Alice", "alice@example.com")
            prefs.saveUser(User(userId, "alice", "Alice"))
        }
    }

    override fun after() = server.stop()
}

const val WAIT_MS = 10_000L

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(WAIT_MS) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(WAIT_MS) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTagGone(tag: String) =
    waitUntil(WAIT_MS) { onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

// A toast is posted from the main looper, which only runs when the test idles it.
fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(WAIT_MS) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }

/** The colour at (x, y) of the activity's window as it draws now. */
fun Activity.windowPixel(x: Int, y: Int): Int {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap.getPixel(x, y)
}
