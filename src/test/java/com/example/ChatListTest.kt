/*
 * Exercises the chat list tab: ordering by latest message, pinning and deleting from a row's menu,
 * the maintenance and ban screens that replace the list, group creation, and search. Chats and
 * messages are seeded straight on the stub server, and reopen then recreates the activity so the
 * list reloads from the server before any check. Row order is read from each row's top edge in
 * root coordinates, where a smaller value means higher on screen.
 */
package com.example

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * type defaults to "group"; the search test passes "channel" to make a public channel.
     */
    private fun group(owner: Int, title: String, nick: String, type: String = "group") = stub.call {
        createChat(owner, mapOf("type" to type, "title" to title, "username" to nick, "description" to ""))
    }.chatId!!

    /**
     * fetchSemanticsNode fails if the row is not composed, so callers wait for the row first.
     */
    private fun top(chatId: Int) = compose.onNodeWithTag("chat_row_$chatId").fetchSemanticsNode().boundsInRoot.top

    /**
     * Opens the row's own menu, then taps the item by its visible text, which must be unique on
     * screen at that moment.
     */
    private fun menu(chatId: Int, item: String) {
        compose.onNodeWithTag("chat_menu_$chatId").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Recreating the activity reloads the list, which picks up chats and messages seeded on the
     * server after launch.
     */
    private fun reopen() = compose.activityRule.scenario.recreate()

    @Test
    fun listSortsPinsAndDeletesForMe() {
        val alpha = group(stub.userId, "Alpha", "alpha")
        val beta = group(stub.userId, "Beta", "beta")
        // The bodies use the photo and reply markup, and the assertions below expect the list
        // preview to render them: a photo label, and only the reply's own new text after the
        // sender's name.
        stub.server.sendAs(stub.userId, alpha, "PHOTO_MSG[http://127.0.0.1/p.jpg]")
        // The short sleep gives the two messages different send times, so the order between the
        // chats is decided by them.
        Thread.sleep(5)
        stub.server.sendAs(stub.userId, beta, "REPLY_TO[id:1,author:Bob,text:old]new text")
        reopen()
        compose.waitForTag("chat_row_$alpha")
        compose.onNodeWithText("Alice: 📷 Фотография").assertExists()
        compose.onNodeWithText("Alice: new text").assertExists()
        // The chat with the newer message sits higher.
        assertTrue(top(beta) < top(alpha))

        menu(alpha, "Закрепить")
        // Once pinned, alpha rises above beta even though its message is older.
        compose.waitUntil(WAIT_MS) { top(alpha) < top(beta) }
        menu(beta, "Удалить у себя")
        // Deleting for oneself removes the row from this user's list.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithTag("chat_row_$beta").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createButtonLeavesTheLastRowsMenuFree() {
        // Without messages the higher id sorts first, so the first chat made is the last row.
        val ids = (1..8).map { group(stub.userId, "Chat $it", "chat$it") }
        reopen()
        compose.waitForTag("chat_row_${ids.last()}")
        // Index 7 is the last of the eight rows, the one for ids.first().
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(7)
        // A tap on its menu reaches the row, not the create button over it.
        menu(ids.first(), "Закрепить")
    }

    @Test
    fun maintenanceAndBanShowTheirMessageInsteadOfTheList() {
        // With a maintenance message set on the server, the relaunched app shows that message
        // under its heading instead of the list.
        stub.server.maintenanceMessage = "Обновляем сервер"
        reopen()
        compose.waitForText("Обновляем сервер")
        compose.onNodeWithText("Технические работы").assertExists()

        // The maintenance message is cleared first, so that the next load can show the ban
        // instead.
        stub.server.maintenanceMessage = null
        stub.server.ban("alice", "Спам в чатах")
        // The refresh button reloads and now meets the ban, showing its reason under the blocked
        // heading.
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForText("Спам в чатах")
        compose.onNodeWithText("Аккаунт заблокирован").assertExists()
    }

    @Test
    fun createGroupAndRefuseTakenUsername() {
        // Fills and confirms the create dialog opened from the create button.
        fun create(title: String, nick: String) {
            compose.onNodeWithTag("create_chat_button").performClick()
            compose.onNodeWithTag("create_title_field").performTextReplacement(title)
            compose.onNodeWithTag("create_username_field").performTextReplacement(nick)
            compose.onNodeWithTag("create_confirm_button").performClick()
        }
        create("Gamma", "@gamma")
        // The title field disappears when the dialog closes after a successful create.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithTag("create_title_field").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Gamma")
        // This nick differs from the first only by the missing @, and the dialog must show
        // create_error, so both forms count as the same username.
        create("Other", "gamma")
        compose.waitForTag("create_error")
    }

    @Test
    fun searchOpensDirectChatAndJoinsPublicChat() {
        val bob = stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
        val news = group(bob, "News", "news", type = "channel")
        compose.onNodeWithTag("search_field").performTextReplacement("bob")
        compose.onNodeWithTag("search_button").performClick()
        // Search results are tagged with the found user's id.
        compose.waitForTag("search_user_$bob")
        compose.onNodeWithTag("search_user_$bob").performClick()
        // The tabs disappearing shows that the user result opened a chat screen in place of the
        // tabbed list.
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithTag("tab_chats").fetchSemanticsNodes().isEmpty() }
        // The back press goes through the dispatcher on the UI thread, as the app would receive
        // it.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.onNodeWithTag("search_field").performTextReplacement("news")
        compose.onNodeWithTag("search_button").performClick()
        compose.waitForTag("search_chat_$news")
        compose.onNodeWithTag("search_chat_$news").performClick()
        // Tapping a found channel joins it.
        compose.waitForToast("Успешно присоединились")
        // Clearing the search brings the list back, where the joined channel must now have a row.
        compose.onNodeWithTag("search_field").performTextReplacement("")
        compose.waitForTag("chat_row_$news")
    }
}
