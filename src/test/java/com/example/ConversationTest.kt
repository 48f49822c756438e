/*
 * Exercises the open conversation screen: sending, replies, forwarding, deletion, pins, loading
 * older messages, roles, photo upload, polls and mentions. Each test seeds chats and messages on
 * the stub server, then open recreates the activity and enters the chat from the list. Messages
 * sit in a lazy list keyed by message id, so reveal scrolls by id before a message's menu or
 * content is touched. Results are checked both on screen and through messages, which reads the
 * chat back from the server. Some waits use until, which idles the main looper, because replies
 * and toasts posted there otherwise never run.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.data.ActiveChatTracker
import com.example.ui.main.parseMessageContent
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private var bob = 0

    @Before
    fun addBob() {
        bob = stub.server.createUser("bob", "pw12345", "Bob", "bob@example.com")
    }

    /**
     * With add set, that user is added by the owner right after creation, so the chat starts with
     * two members.
     */
    private fun chat(owner: Int, title: String, nick: String, type: String = "group", add: String? = null): Int {
        val id = stub.call { createChat(owner, mapOf("type" to type, "title" to title, "username" to nick, "description" to "")) }.chatId!!
        if (add != null) stub.call { manageMember(owner, mapOf("chat_id" to id, "action" to "add", "username" to add)) }
        return id
    }

    /**
     * Read from the server as the signed-in user, in server order; the tests take last() as the
     * newest message.
     */
    private fun messages(chatId: Int) = stub.call { getMessages(stub.userId, chatId) }.messages

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    // Work posted to the main looper (answers, toasts) runs only while something idles it.
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(WAIT_MS) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * The exists check comes first because onNode fails when nothing matches, and isDisplayed then
     * requires the node to be actually on screen, not just composed.
     */
    private fun shown(matcher: SemanticsMatcher) = exists(matcher) && compose.onNode(matcher).isDisplayed()


    // A message's text, not the same text still in the input field.
    private fun waitForMessage(text: String) = compose.waitUntil(WAIT_MS) { exists(hasText(text) and !hasSetTextAction()) }

    private fun open(chatId: Int) {
        // Recreating reloads the chat list, so chats and messages seeded after launch are visible.
        compose.activityRule.scenario.recreate()
        compose.waitForTag("chat_row_$chatId")
        compose.onNodeWithTag("chat_row_$chatId").performClick()
        compose.waitForTag("messages_list")
    }

    /**
     * Works only because the list's keys are message ids.
     */
    private fun reveal(msgId: Int) = compose.onNodeWithTag("messages_list").performScrollToKey(msgId)

    private fun menu(msgId: Int, item: String) {
        // The menu button exists only for a composed message, so the message is scrolled into view
        // first.
        reveal(msgId)
        compose.onNodeWithTag("msg_menu_$msgId").performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun send(text: String) {
        compose.onNodeWithTag("message_input").performTextReplacement(text)
        compose.onNodeWithTag("send_button").performClick()
        // Returns only once the sent text shows as a message, so callers can read it back from the
        // server right away.
        waitForMessage(text)
    }

    // Mentions are links at the end of these texts.
    private fun tapMentionAtEnd(text: String) =
        compose.onNodeWithText(text, useUnmergedTree = true).performTouchInput { click(centerRight - Offset(8f, 0f)) }

    @Test
    fun conversationSendsRepliesForwardsDeletesAndPins() {
        val team = chat(stub.userId, "Team", "team", add = "bob")
        val other = chat(stub.userId, "Other", "other")
        val quiet = chat(bob, "Quiet", "quiet", add = "alice")
        // Bob mutes Alice in his chat Quiet, so that a forward there is refused later on.
        stub.call { manageMember(bob, mapOf("chat_id" to quiet, "action" to "mute", "username" to "alice", "mute_until" to -1)) }
        val hello = stub.server.sendAs(bob, team, "hello")
        open(team)
        waitForMessage("hello")
        // While a chat is open, the tracker holds its id; it goes back to null after leaving.
        assertEquals(team, ActiveChatTracker.currentChatId)

        send("first")
        menu(hello, "Ответить")
        compose.onNodeWithTag("reply_preview").assertExists()
        send("answer")
        // The reply is the newest message on the server.
        val answer = messages(team).last()
        assertEquals(hello, answer.replyToMessageId)
        // The stored text starts with reply markup carrying the quoted message's id, its author's
        // display name and its text, followed by the answer.
        assertEquals("REPLY_TO[id:$hello,author:Bob,text:hello]answer", answer.messageText)
        // The reply bubble shows the quoted author and text.
        compose.onNode(hasTestTag("msg_${answer.id}") and hasText("Bob") and hasText("hello")).assertExists()

        stub.server.sendAs(bob, team, "later from Bob")
        // A message Bob sends while the chat is open must show up without reopening it.
        waitForMessage("later from Bob")

        menu(hello, "Переслать")
        compose.onNodeWithTag("forward_target_$other").performClick()
        compose.waitForToast("Успешно отправлено в Other")
        // A forward is stored with a prefix naming the original author; single() also checks that
        // exactly one message reached the chat.
        assertEquals("FORWARDED_FROM[author:Bob]hello", messages(other).single().messageText)
        // A chat where the server refuses the forward (muted there) shows the failure.
        menu(hello, "Переслать")
        compose.onNodeWithTag("forward_target_$quiet").performClick()
        compose.waitForToast("Сбой при пересылке")
        // Nothing reached the chat after the refusal.
        assertTrue(messages(quiet).isEmpty())

        // The id comes from the server, since the screen holds only the text.
        val first = messages(team).first { it.messageText == "first" }.id
        menu(first, "Удалить")
        compose.waitForTagGone("msg_$first")
        assertFalse(messages(team).any { it.id == first })

        menu(hello, "Закрепить")
        compose.waitForTag("pinned_bar")
        // A pinned bubble is marked by its content description.
        compose.onNode(hasTestTag("msg_$hello") and hasContentDescription("Закреплено")).assertExists()
        menu(hello, "Открепить")
        compose.waitForTagGone("pinned_bar")

        compose.onNodeWithTag("conversation_back").performClick()
        compose.waitForTag("tab_chats")
        assertNull(ActiveChatTracker.currentChatId)
    }

    @Test
    fun pinnedBarScrollsToTheLatestPinnedMessageAndUnpinsIt() {
        // Twenty-five fillers come after the two pinned messages, pushing them off screen.
        val team = chat(stub.userId, "Team", "team")
        val older = stub.server.sendAs(stub.userId, team, "older pinned")
        val latest = stub.server.sendAs(stub.userId, team, "latest pinned")
        repeat(25) { stub.server.sendAs(stub.userId, team, "filler $it") }
        // older is pinned before latest, so latest is the most recent pin, the one the bar shows.
        listOf(older, latest).forEach { id -> stub.call { sendMessage(stub.userId, mapOf("chat_id" to team, "action" to "pin", "message_id" to id)) } }
        open(team)
        compose.waitUntil(WAIT_MS) { shown(hasText("filler 24")) }
        assertFalse(shown(hasTestTag("msg_$latest")))
        compose.onNodeWithTag("pinned_bar").performClick()
        // Tapping the bar scrolls the list to the pinned message.
        compose.waitUntil(WAIT_MS) { shown(hasTestTag("msg_$latest")) }

        compose.onNodeWithTag("pinned_bar_unpin").performClick()
        // The bar's unpin control unpins latest, the message it shows.
        compose.waitUntil(WAIT_MS) { !exists(hasTestTag("msg_$latest") and hasContentDescription("Закреплено")) }
        assertEquals(listOf(older), messages(team).filter { it.isPinned == 1 }.map { it.id })
        // With latest unpinned, the bar falls back to the remaining pin.
        compose.onNode(hasTestTag("pinned_bar") and hasText("older pinned")).assertExists()
    }

    @Test
    fun olderMessagesLoadAtTheTopInPlaceWithTheirPinnedBar() {
        val team = chat(stub.userId, "Team", "team")
        // Forty-five messages are sent, and the third (m3) is pinned.
        val ids = (1..45).map { stub.server.sendAs(stub.userId, team, "m$it") }
        stub.call { sendMessage(stub.userId, mapOf("chat_id" to team, "action" to "pin", "message_id" to ids[2])) }
        open(team)
        waitForMessage("m45")
        // No bar on the first view shows that the first load does not include m3.
        assertFalse(exists(hasTestTag("pinned_bar")))

        // Scrolling to the top loads the older messages, and the pinned bar appears with them.
        compose.onNodeWithTag("messages_list").performScrollToIndex(0)
        compose.waitForTag("pinned_bar")
        // m16 is still on screen after the older page arrives, so the list did not jump.
        assertTrue(shown(hasTestTag("msg_${ids[15]}")))
        reveal(ids[0])
        assertTrue(shown(hasTestTag("msg_${ids[0]}")))
    }

    @Test
    fun rolesLimitTheActionsAndRefusedSendsAndDeletesAreTold() {
        val team = chat(bob, "Team", "team", add = "alice")
        // Bob mutes Alice in his chat Team, so her sends through the UI are refused.
        stub.call { manageMember(bob, mapOf("chat_id" to team, "action" to "mute", "username" to "alice", "mute_until" to -1L)) }
        val mine = stub.server.sendAs(stub.userId, team, "mine")
        val theirs = stub.server.sendAs(bob, team, "theirs")
        val news = chat(bob, "News", "news", type = "channel", add = "alice")
        val post = stub.server.sendAs(bob, news, "post")
        open(team)
        waitForMessage("theirs")

        // Bob muted Alice: her plain message is refused with the server's word.
        compose.onNodeWithTag("message_input").performTextReplacement("silenced")
        compose.onNodeWithTag("send_button").performClick()
        // Only part of the server's refusal text is matched.
        compose.waitForToast("не можете писать")

        compose.onNodeWithTag("msg_menu_$theirs").performClick()
        // A plain member's menu on someone else's message has neither pin nor delete.
        listOf("Закрепить", "Удалить").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        // Choosing reply closes the menu before the next step.
        compose.onNodeWithText("Ответить").performClick()

        // Bob, the creator, removed it already; the server refuses and the message stays.
        stub.call { sendMessage(bob, mapOf("chat_id" to team, "action" to "delete", "message_id" to mine)) }
        menu(mine, "Удалить")
        compose.waitForToast("Сообщение не найдено")
        // After the server refuses the delete, the bubble stays.
        compose.onNodeWithTag("msg_$mine").assertExists()

        compose.onNodeWithTag("conversation_back").performClick()
        open(news)
        waitForMessage("post")
        // In a channel a plain member gets no input field, and the menu offers only forwarding.
        compose.onNodeWithTag("message_input").assertDoesNotExist()
        compose.onNodeWithTag("msg_menu_$post").performClick()
        compose.onNodeWithText("Переслать").assertExists()
        listOf("Ответить", "Закрепить", "Удалить").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun photoIsPickedUploadedAsAReplyAndOpensFullSize() {
        val team = chat(stub.userId, "Team", "team", add = "bob")
        val hello = stub.server.sendAs(bob, team, "hello")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val uri = Uri.parse("content://com.example.test/cat.jpg")
        // The shadow content resolver serves these five bytes for the content URI, so the app can
        // read the picked file.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        open(team)
        waitForMessage("hello")
        menu(hello, "Ответить")

        compose.onNodeWithTag("photo_button").performClick()
        // The photo button starts a GET_CONTENT picker for images, and the next lines answer it
        // with the URI as if the user had picked it.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }

        // until idles the main looper so the upload and the send can finish.
        until { messages(team).size == 2 }
        val sent = messages(team).last()
        // parseMessageContent splits the stored text into a reply id and a photo URL; the photo is
        // sent as a reply to hello.
        val parsed = parseMessageContent(sent.messageText)
        assertEquals(hello, parsed.replyId)
        val url = parsed.photoUrl!!
        // Fetching the URL over HTTP and comparing the bytes checks that the server stores the
        // uploaded file unchanged.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)

        compose.waitForTag("msg_photo_${sent.id}")
        reveal(sent.id)
        // Tapping the photo in the bubble opens it full size.
        compose.onNodeWithTag("msg_photo_${sent.id}").performClick()
        compose.waitForTag("full_photo")
    }

    @Test
    fun pollVoteShowsCountsAndIsKeptOfflineWithoutTheServer() {
        val team = chat(stub.userId, "Team", "team", add = "bob")
        // The poll markup holds the question and then the options, separated by bars; Bob votes
        // for option 1.
        val poll = stub.server.sendAs(bob, team, "POLL[Куда идём?|Кино|Парк]")
        stub.call { votePoll(bob, mapOf("message_id" to poll, "option_index" to 1)) }
        val later = stub.server.sendAs(bob, team, "POLL[Когда?|Сегодня|Завтра]")
        open(team)
        compose.waitForTag("poll_option_${poll}_1")
        // The server's count of 1 shows next to option 1.
        compose.onNode(hasTestTag("poll_option_${poll}_1") and hasText("1")).assertExists()

        reveal(poll)
        compose.onNodeWithTag("poll_option_${poll}_1").performClick()
        // After Alice votes, option 1 shows the check mark and a count of 2.
        compose.waitUntil(WAIT_MS) { exists(hasTestTag("poll_option_${poll}_1") and hasText("✓ Парк") and hasText("2")) }
        assertEquals(1, messages(team).first { it.id == poll }.myVote)

        // With the server stopped, the vote on the second poll cannot be sent.
        stub.server.stop()
        reveal(later)
        compose.onNodeWithTag("poll_option_${later}_0").performClick()
        compose.waitForToast("Голос учтен офлайн")
        compose.waitUntil(WAIT_MS) { exists(hasTestTag("poll_option_${later}_0") and hasText("✓ Сегодня")) }
        // The offline vote is kept in prefs under the poll's message id.
        assertEquals(0, stub.prefs.getPollVote(later))
    }

    @Test
    fun mentionShowsTheUserOrJoinsTheFoundChat() {
        val team = chat(stub.userId, "Team", "team", add = "bob")
        val news = chat(bob, "News", "news", type = "channel")
        stub.server.sendAs(bob, team, "Спросите @bob")
        stub.server.sendAs(bob, team, "Читайте @news")
        open(team)
        waitForMessage("Читайте @news")

        // Tapping a user mention opens a panel with a profile button, and the profile then
        // replaces the conversation.
        tapMentionAtEnd("Спросите @bob")
        compose.waitForTag("mention_profile_button")
        compose.onNodeWithTag("mention_profile_button").performClick()
        compose.waitForTagGone("messages_list")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForMessage("Читайте @news")

        // Tapping a chat mention offers to join; joining switches the conversation to that chat
        // and makes Alice a member on the server.
        tapMentionAtEnd("Читайте @news")
        compose.waitForTag("mention_join_button")
        compose.onNodeWithTag("mention_join_button").performClick()
        compose.waitForToast("Вы успешно подписались")
        compose.waitUntil(WAIT_MS) { exists(hasTestTag("conversation_title") and hasText("News")) }
        assertTrue(stub.call { getChats(stub.userId) }.chats.any { it.id == news && it.myRole == "member" })
    }
}
