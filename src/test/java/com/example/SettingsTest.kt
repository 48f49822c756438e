/*
 * Robolectric tests of the settings screen and of the parts it reaches: theme switching, the
 * server address, custom colours, the debug log panel and the limits on stored logs. Theme tests
 * check real pixels of the drawn window, which is why the class runs in native graphics mode. The
 * custom-colour test replaces the activity's content with ZenupTheme alone and reads the scheme it
 * provides. DebugLogger is shared across tests, so tests that read it clear it first or assert
 * only what new entries guarantee.
 */
package com.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.data.DebugLogger
import com.example.data.LogType
import com.example.ui.theme.ZenupTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // The scheme's background colour, read off the drawn window at the left edge of the screen.
    private fun backgroundPixel(): Int {
        // Lets the recomposition triggered by the last click finish before the window is drawn.
        compose.waitForIdle()
        // Samples 2 pixels in from the left edge at half the window's height.
        return compose.runOnUiThread { compose.activity.run { windowPixel(2, window.decorView.height / 2) } }
    }

    @Test
    fun themeChoiceAppliesAtOnceAndSurvivesRestart() {
        compose.onNodeWithTag("tab_settings").performClick()
        compose.onNodeWithTag("theme_white").performClick()
        // The white and black themes must give these exact background colours.
        assertEquals(0xFFFDFBFF.toInt(), backgroundPixel())
        compose.onNodeWithTag("theme_black").performClick()
        assertEquals(0xFF121212.toInt(), backgroundPixel())
        compose.activityRule.scenario.recreate()
        // After a recreate the black background must still be there, loaded from preferences.
        assertEquals(0xFF121212.toInt(), backgroundPixel())
        assertEquals("black", stub.prefs.getTheme())
    }

    @Test
    fun serverAddressWithoutSchemeIsRefusedAndTheWorkingOneKept() {
        compose.onNodeWithTag("tab_settings").performClick()
        compose.onNodeWithTag("settings_server_field").performScrollTo().performTextReplacement("127.0.0.1:8080")
        compose.onNodeWithTag("save_server_button").performScrollTo().performClick()
        compose.waitForToast("Ошибка подключения")
        // The refused address is not stored; the stub's working URL stays in preferences.
        assertEquals(stub.url, stub.prefs.getApiUrl())
        compose.activityRule.scenario.recreate()
        // After a restart the chats tab still appears with the kept address.
        compose.waitForTag("tab_chats")
    }

    @Test
    fun customColoursFallBackWhenUnparsable() {
        var primary = Color.Unspecified
        var secondary = Color.Unspecified
        var outline = Color.Unspecified
        // The activity's UI is replaced by the theme alone, and the colours it provides are copied
        // into the locals.
        compose.runOnUiThread {
            compose.activity.setContent {
                // The primary colour cannot be parsed and the secondary one can; the assertions
                // expect a default primary, the given red, and an outline at half the primary's
                // alpha.
                ZenupTheme("custom", "not-a-colour", "#FF0000", "white") {
                    primary = MaterialTheme.colorScheme.primary
                    secondary = MaterialTheme.colorScheme.secondary
                    outline = MaterialTheme.colorScheme.outline
                }
            }
        }
        compose.waitForIdle()
        assertEquals(Color(0xFF005FAF), primary)
        assertEquals(Color(0xFFFF0000), secondary)
        assertEquals(Color(0xFF005FAF).copy(alpha = 0.5f), outline)
    }

    @Test
    fun debugPanelPingsSearchesExpandsAndClears() {
        // The logger is global, so it is cleared to keep earlier entries out of the search.
        DebugLogger.clearLogs()
        compose.onNodeWithTag("tab_settings").performClick()
        compose.onNodeWithTag("open_debug_button").performScrollTo().performClick()
        compose.onNodeWithTag("ping_button").performClick()
        compose.waitForText("Успешный пинг", substring = true)
        // A successful ping shows both as a log entry and as a toast.
        compose.waitForToast("Успешный пинг")

        DebugLogger.addLog(LogType.API_ERROR, "API", "needle failure", "body details")
        compose.onNodeWithTag("log_search_field").performTextReplacement("needle")
        // The search for "needle" must filter the ping entry out of the list.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithText("Успешный пинг", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("needle failure").performClick()
        // The details sit inside the clickable entry's merged node, so only the unmerged tree
        // exposes their tag.
        compose.onNodeWithTag("log_details", useUnmergedTree = true).assertExists()
        // A second click on the same entry collapses it again.
        compose.onNodeWithText("needle failure").performClick()
        compose.onNodeWithTag("log_details", useUnmergedTree = true).assertDoesNotExist()

        compose.onNodeWithTag("clear_logs_button").performClick()
        compose.onNodeWithTag("log_search_field").performTextReplacement("")
        // Clearing empties the logger and then records one entry of its own.
        assertEquals(listOf("Logs cleared successfully."), DebugLogger.logs.value.map { it.message })
    }

    @Test
    fun logsCappedAt300AndCrashLogsAtTen() {
        // With 305 entries and a cap of 300, the five oldest (entry 0 to entry 4) are dropped and
        // the newest is kept.
        repeat(305) { DebugLogger.addLog(LogType.CLIENT, "T", "entry $it") }
        assertEquals(300, DebugLogger.logs.value.size)
        val messages = DebugLogger.logs.value.map { it.message }
        assertTrue("entry 304" in messages && "entry 0" !in messages)
        // Of 12 crash logs only 10 are kept: crash 00 and crash 01 are dropped, and the rest come
        // back newest first.
        repeat(12) { stub.prefs.saveCrashLog("crash %02d".format(it)) }
        val kept = stub.prefs.getCrashLogs()
        assertEquals(10, kept.size)
        // Each stored crash log carries a first line ahead of the saved text, and substringAfter
        // strips it before the comparison.
        assertEquals((2..11).map { "crash %02d".format(it) }.reversed(), kept.map { it.substringAfter("\n") })
    }
}
