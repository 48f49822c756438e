/*
 * Robolectric UI tests of the profile screen, run against the stub server from StubServerRule. The
 * first test edits the signed-in user's own profile and uploads an avatar, and the second reaches
 * another user's profile through a group's member list. Both check the outcome by reading the
 * server's data back, not only the screen. pickImage stands in for the system image picker by
 * answering the activity's pending content request with a generated PNG file.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The signed-in user's profile as the server holds it now.
     */
    private fun me() = stub.call { getProfile(stub.userId) }.user!!

    @Test
    fun ownProfileSavesFieldsAndUploadsASquareAvatar() {
        compose.onNodeWithTag("tab_profile").performClick()
        compose.waitForTag("profile_name_field")
        compose.onNodeWithTag("profile_name_field").performScrollTo().performTextReplacement("Alice B")
        // The "@" is typed on purpose: the check below expects the stored username without it.
        compose.onNodeWithTag("profile_username_field").performScrollTo().performTextReplacement("@alice_b")
        compose.onNodeWithTag("profile_bio_field").performScrollTo().performTextReplacement("Hi there")
        compose.onNodeWithTag("profile_hide_gifts_switch").performScrollTo().performClick()
        compose.onNodeWithTag("profile_save_button").performScrollTo().performClick()
        compose.waitForToast("Профиль успешно обновлен!")
        val saved = me()
        // Comparing one list shows all four fields in a single failure message; hideGifts is
        // expected to be 1 after the switch was toggled once.
        assertEquals(listOf("Alice B", "alice_b", "Hi there", 1), listOf(saved.displayName, saved.username, saved.bio, saved.hideGifts))

        // A 120x80 picture comes back from the picker; the server gets its centre square.
        compose.onNodeWithTag("profile_avatar").performScrollTo().performClick()
        // A 120x80 picture has a shorter side of 80, so the uploaded square must be 80x80.
        compose.pickImage(120, 80)
        compose.waitForToast("Аватар успешно загружен!")
        // The avatar is fetched from the URL the server returned and decoded, so the size that is
        // checked is the one the server actually received.
        val bytes = URL(me().avatarUrl!!).readBytes()
        val avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(80 to 80, avatar.width to avatar.height)
    }

    @Test
    fun anotherUsersProfileShowsTheirDataAndWritesToThem() {
        val bob = stub.server.createUser("bob", "secret1", "Bob", "bob@example.com")
        // Hidden gifts on Bob's profile make the viewer show the hidden-gifts notice checked
        // below.
        stub.call { updateProfile(bob, mapOf("bio" to "Bob's bio", "hide_gifts" to "1")) }
        val group = stub.call {
            createChat(stub.userId, mapOf("type" to "group", "title" to "Team", "username" to "team", "description" to ""))
        }.chatId!!
        // Bob must be a member of the group to appear in its member list.
        stub.call { manageMember(stub.userId, mapOf("chat_id" to group, "action" to "add", "username" to "bob")) }
        compose.activityRule.scenario.recreate()
        compose.waitForTag("chat_row_$group")
        compose.onNodeWithTag("chat_row_$group").performClick()
        compose.onNodeWithTag("conversation_title").performClick()
        compose.waitForTag("details_list")
        // performScrollToNode throws while no row matches, and runCatching turns that into false,
        // so waitUntil retries until the member list has loaded.
        compose.waitUntil(WAIT_MS) {
            runCatching { compose.onNodeWithTag("details_list").performScrollToNode(hasTestTag("member_row_$bob")) }.isSuccess
        }
        // The tap lands at 10% of the row's width and half its height, not at the row's centre.
        compose.onNodeWithTag("member_row_$bob").performTouchInput { click(percentOffset(0.1f, 0.5f)) }

        compose.waitForText("Bob's bio")
        compose.onNodeWithText("@bob").assertExists()
        compose.onNodeWithText("Пользователь скрыл подарки").assertExists()
        compose.onNodeWithTag("profile_write_button").performScrollTo().performClick()
        compose.waitForToast("Чат открыт!")
        // The write button disappears once the app has left Bob's profile for the opened chat.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithTag("profile_write_button").fetchSemanticsNodes().isEmpty() }
        // The server must now hold a direct chat whose opponent is Bob.
        assertTrue(stub.call { getChats(stub.userId) }.chats.any { it.type == "direct" && it.opponent?.id == bob })
    }
}

/** Answers the image picker that the last click opened with a [width]x[height] picture of one [color]. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.pickImage(width: Int, height: Int, color: Int = 0) =
    activityRule.scenario.onActivity { activity ->
        val file = File(activity.cacheDir, "picked.png")
        // Writes a solid-colour PNG into the activity's cache directory, where the picker result
        // will point.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(activity)
        // Started activities are drained in order until the ACTION_GET_CONTENT one, and any before
        // it are dropped; first() throws if the sequence ends without one.
        val pick = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Delivers RESULT_OK with the file's Uri as data, as a real picker would, to the request
        // that was found.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
