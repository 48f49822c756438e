/*
 * Exercises the bots tab of MainActivity against a signed-in stub server. The helpers clear and
 * refill tagged fields, fill in the creation form, and scroll the bot settings list to a node. The
 * tests create a bot and edit, save and reopen its settings, upload an avatar and check it on
 * screen by pixel colour, show the server's error for a taken username, hide creation under a ban,
 * and keep the form when a save fails.
 */
package com.example

import android.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BotsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The field is cleared before input because performTextInput appends. This lets prefilled
     * fields such as the AI limits be overwritten.
     */
    private fun type(tag: String, text: String) {
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    /**
     * Nodes in a lazy list exist only once scrolled near, so the list is scrolled to the tag
     * before the node is looked up.
     */
    private fun settingsNode(tag: String) =
        compose.onNodeWithTag("bot_settings_list").performScrollToNode(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }

    /**
     * The limit fields are touched only when ai is set. A null limit leaves the field's prefilled
     * text, while "" clears it.
     */
    private fun createBot(username: String, ai: Boolean = false, tokenLimit: String? = null, rateLimit: String? = null) {
        compose.onNodeWithTag("create_bot_button").performClick()
        type("bot_username_field", username)
        type("bot_display_name_field", "Помощник")
        if (ai) {
            compose.onNodeWithTag("bot_ai_switch").performClick()
            tokenLimit?.let { type("ai_token_limit_field", it) }
            rateLimit?.let { type("ai_rate_limit_field", it) }
        }
        compose.onNodeWithTag("bot_create_confirm").performClick()
    }

    /**
     * NATIVE graphics mode makes Robolectric really draw, which the pixel check at the end of this
     * test depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun createBotThenChangeItsSettings() {
        compose.onNodeWithTag("tab_bots").performClick()
        createBot("helper_bot")
        compose.waitForToast("Бот @helper_bot создан!")
        compose.waitForTag("bot_row_helper_bot")
        compose.onNodeWithTag("bot_row_helper_bot").performClick()

        type("bot_default_response_field", "Не понимаю")
        // Two commands are added and then /help is removed. After saving and reopening, only
        // /start with its answer must remain.
        for ((cmd, answer) in listOf("/start" to "Привет", "/help" to "Помощь")) {
            type("new_command_field", cmd)
            type("new_command_description_field", answer)
            compose.onNodeWithTag("add_command_button").performClick()
        }
        compose.onNodeWithTag("remove_command_/help").performClick()
        settingsNode("call_owner_switch").performClick()
        type("call_owner_command_field", "/owner")
        settingsNode("bot_save_button").performClick()
        compose.waitForToast("Настройки сохранены!")

        // Back in the list, the bot reopens with what the server stored.
        compose.waitForTag("bot_row_helper_bot")
        compose.onNodeWithTag("bot_row_helper_bot").performClick()
        compose.waitForText("Не понимаю")
        compose.onNodeWithTag("bot_command_/start").assert(hasAnyDescendant(hasText("Привет")))
        compose.onAllNodesWithTag("bot_command_/help").assertCountEquals(0)
        settingsNode("call_owner_command_field").assertTextContains("/owner")

        // A wide picture picked for the bot goes up as its avatar; back in the list it fills the row's circle.
        settingsNode("bot_avatar_button").performClick()
        // The picked image is 80 by 20 and all red, so any pixel the avatar covers reads as red.
        compose.pickImage(80, 20, Color.RED)
        compose.waitForToast("Аватар бота успешно загружен!")
        compose.onNodeWithTag("bot_settings_back").performClick()
        compose.waitForTag("bot_row_helper_bot")
        val row = compose.onNodeWithTag("bot_row_helper_bot").fetchSemanticsNode().boundsInRoot
        // The sample point is set from the row's bounds in dp converted by the screen density, so
        // it lands at the same spot at any density.
        val x = with(compose.density) { row.left + 38.dp.toPx() }
        val y = with(compose.density) { row.center.y - 16.dp.toPx() }
        // The main looper is idled on every poll so the image-loading callbacks can run before the
        // pixel is read again.
        compose.waitUntil(WAIT_MS) { ShadowLooper.idleMainLooper(); compose.activity.windowPixel(x.toInt(), y.toInt()) == Color.RED }
    }

    @Test
    fun takenUsernameShowsTheServersMessageAndABanHidesCreation() {
        compose.onNodeWithTag("tab_bots").performClick()
        // The stub already holds a user "alice", so creation fails. The toast must carry the
        // server's text, and the form must keep the typed name.
        createBot("alice")
        compose.waitForToast("Этот никнейм уже занят")
        compose.onNodeWithTag("bot_username_field").assertTextContains("alice")

        // The ban is set on the server, then leaving and reopening the tab must show the notice
        // without a create button.
        stub.server.setBotCreationBanned(stub.userId, true)
        compose.onNodeWithTag("tab_chats").performClick()
        compose.onNodeWithTag("tab_bots").performClick()
        compose.waitForTag("bots_banned_notice")
        compose.onAllNodesWithTag("create_bot_button").assertCountEquals(0)
    }

    @Test
    fun nonNumericLimitsFallBackAndAFailedSaveKeepsTheForm() {
        compose.onNodeWithTag("tab_bots").performClick()
        // "много" is not a number and "" is empty. On reopening, the fields must show the fallback
        // values 25000 and 10.
        createBot("ai_bot", ai = true, tokenLimit = "много", rateLimit = "")
        compose.waitForTag("bot_row_ai_bot")
        compose.onNodeWithTag("bot_row_ai_bot").performClick()
        settingsNode("ai_token_limit_field").assertTextContains("25000")
        settingsNode("ai_rate_limit_field").assertTextContains("10")

        // With the server stopped, saving fails with a toast, and the edited "3" must still be in
        // the field.
        stub.server.stop()
        type("ai_rate_limit_field", "3")
        settingsNode("bot_save_button").performClick()
        compose.waitForToast("Исключение при сохранении")
        settingsNode("ai_rate_limit_field").assertTextContains("3")
    }
}
