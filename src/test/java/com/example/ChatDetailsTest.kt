/*
 * Drives the chat details screen of MainActivity under Robolectric against a stub server, and
 * checks each UI action against what the server then reports. Users and a group are set up
 * straight on the server through stub.server and stub.call. openDetails then signs in as a chosen
 * member by saving that user to prefs and recreating the activity. It then walks from the chat row
 * through the conversation title to the details list. node and shown scroll that lazy list so rows
 * below the fold can be found, and each test confirms the result by reading chats, members or a
 * refused send back from the server.
 */
package com.example

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatDetailsTest {
    /**
     * Order 0 makes this rule the outer one, so the stub server is up before the order 1 compose
     * rule launches MainActivity, and it stops only after the activity is gone.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Every user gets the same password and an email built from the nick, and the display name is
     * the nick with its first letter upper-cased, so "bob" becomes "Bob". The result is used as
     * the user's id in tags and in server calls.
     */
    private fun user(name: String) = stub.server.createUser(name, "secret1", name.replaceFirstChar { it.uppercase() }, "$name@example.com")

    /** A group of alice's with the given members added by nick. */
    private fun group(vararg members: String): Int {
        // The chat is created by stub.userId, the account the tests sign in as by default. The !!
        // fails the test at once if the server answers without a chat id.
        val id = stub.call {
            createChat(stub.userId, mapOf("type" to "group", "title" to "Team", "username" to "team", "description" to ""))
        }.chatId!!
        // Members are added one by one by nick on the creator's behalf, so each nick must already
        // belong to a user made with user().
        members.forEach { manage(stub.userId, id, "add", it) }
        return id
    }

    /**
     * by is the acting user's id and action the server's verb, such as "add" or "make_editor", so
     * the same call grants or adds depending on the caller's role.
     */
    private fun manage(by: Int, chatId: Int, action: String, nick: String) =
        stub.call { manageMember(by, mapOf("chat_id" to chatId, "action" to action, "username" to nick)) }

    /**
     * Lists the members as the creator sees them, straight from the server rather than from the
     * screen.
     */
    private fun members(chatId: Int) = stub.call { getMembers(stub.userId, chatId) }.members

    /** Signs in as [id] (a fresh activity), opens the chat and its details. */
    private fun openDetails(chatId: Int, id: Int = stub.userId, name: String = "alice") {
        // The running session's profile load stores its user when it lands: let it land first.
        compose.waitUntil(WAIT_MS) { ShadowLooper.idleMainLooper(); stub.prefs.user?.zenPoints != null }
        // The saved user decides whose session the recreated activity starts with.
        stub.prefs.saveUser(User(id, name, name))
        // Recreating makes the activity read prefs again and reload the chat list for the new
        // user.
        compose.activityRule.scenario.recreate()
        // Rows come from a server load, so clicking before the row exists would fail.
        compose.waitForTag("chat_row_$chatId")
        compose.onNodeWithTag("chat_row_$chatId").performClick()
        compose.onNodeWithTag("conversation_title").performClick()
        compose.waitForTag("details_back")
    }

    /**
     * Counts matches instead of asserting, so a missing tag gives false rather than failing the
     * test.
     */
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** The node [tag] of the details list, scrolled into view. */
    private fun node(tag: String, list: String = "details_list") =
        compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }

    /** Whether the details list holds [tag] anywhere, scrolled or not. */
    private fun shown(tag: String) = runCatching { node(tag) }.isSuccess

    @Test
    fun creatorEditsInvitesMutesAndOpensAMemberProfile() {
        val bob = user("bob")
        user("carol")
        val chat = group("bob")
        openDetails(chat)
        // Member rows appear only after the details screen has loaded the members.
        compose.waitUntil(WAIT_MS) { shown("member_row_$bob") }
        compose.onNodeWithText("Участник").assertExists()

        compose.onNodeWithTag("details_edit_button").performClick()
        node("details_title_field").performTextReplacement("Team 2")
        node("details_description_field").performTextReplacement("about")
        // The group was created without a privacy field, and one click is expected to leave it
        // private, so the server must then report isPrivate as 1.
        node("details_private_switch").performClick()
        node("details_save_button").performClick()
        compose.waitForToast("Изменения сохранены!")
        val saved = stub.call { getChats(stub.userId) }.chats.single { it.id == chat }
        // Comparing the three values as one list makes a failure show all of them at once.
        assertEquals(listOf("Team 2", "about", 1), listOf(saved.title, saved.description, saved.isPrivate))

        node("chat_avatar").performClick()
        compose.pickImage(64, 64)
        compose.waitForToast("Аватар чата обновлён")
        // An uploaded avatar is served from an uploads path, so its URL must contain that segment.
        assertTrue(stub.call { getChats(stub.userId) }.chats.single { it.id == chat }.avatarUrl!!.contains("/uploads/"))

        // The nick is typed with a leading @, and the server must still find and add carol.
        node("invite_nick_field").performTextReplacement("@carol")
        node("invite_button").performClick()
        compose.waitForToast("Добавлен успешно!")
        assertTrue(members(chat).any { it.username == "carol" })

        node("mute_member_$bob").performClick()
        // The first choice of the mute options list is used. The toast and the refused send below
        // confirm that the mute took effect on the server.
        node("mute_option_1", "mute_options").performClick()
        compose.waitForToast("Ограничение установлено: 1 день")
        // Bob sends directly through the server, so the refusal comes from the server's own check
        // rather than from the UI.
        val sent = stub.call { sendMessage(bob, mapOf("chat_id" to chat, "message_text" to "hi")) }
        assertFalse(sent.success)
        assertTrue(sent.message!!.contains("не можете писать"))

        // The tap lands at 10% of the row's width, half way down, so that it hits the row itself;
        // the profile then shows @bob and a write button.
        node("member_row_$bob").performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        compose.waitForText("@bob")
        compose.onNodeWithTag("profile_write_button").assertExists()
    }

    @Test
    fun buttonsFollowTheViewersRoleAndOnlyTheCreatorDeletes() {
        val bob = user("bob")
        val carol = user("carol")
        val dave = user("dave")
        val chat = group("bob", "carol", "dave")
        // Carol is made an editor before anyone signs in, so her session starts with that role.
        manage(stub.userId, chat, "make_editor", "carol")

        // A plain member: no management at all, and leaving returns to the list.
        openDetails(chat, dave, "dave")
        compose.waitUntil(WAIT_MS) { shown("member_row_$bob") }
        // The tag is passed as the assertion message, so a failure names the control that should
        // have been hidden.
        listOf("kick_member_$bob", "mute_member_$bob", "invite_nick_field", "details_edit_button", "delete_chat_button")
            .forEach { assertFalse(it, shown(it)) }
        node("leave_chat_button").performClick()
        compose.waitForToast("Вы вышли из чата")
        // Once the member has left, the chat must drop out of the list.
        compose.waitForTagGone("chat_row_$chat")
        assertFalse(members(chat).any { it.id == dave })

        // An editor (moderator): acts on members only, invites, but neither names editors nor deletes.
        openDetails(chat, carol, "carol")
        compose.waitUntil(WAIT_MS) { shown("member_row_$bob") }
        assertTrue(shown("kick_member_$bob") && shown("mute_member_$bob") && shown("toggle_photo_permission_$bob"))
        // An editor sees no kick control for the creator (stub.userId), and has neither the
        // make-editor button nor the delete button.
        assertFalse(shown("kick_member_${stub.userId}") || shown("make_editor_button") || shown("delete_chat_button"))
        assertTrue(shown("invite_button") && shown("leave_chat_button"))

        // The creator: acts on the editor too, names editors and deletes the chat for everyone.
        openDetails(chat)
        compose.waitUntil(WAIT_MS) { shown("member_row_$carol") }
        assertTrue(shown("kick_member_$carol") && shown("make_editor_button"))
        // The creator has no leave button, only delete.
        assertFalse(shown("leave_chat_button"))
        node("delete_chat_button").performClick()
        compose.onNodeWithTag("delete_chat_confirm").performClick()
        compose.waitForToast("Чат удален")
        compose.waitForTagGone("chat_row_$chat")
        // The check is made as Bob, so the chat is gone for the other members too, not just hidden
        // for the creator.
        assertTrue(stub.call { getChats(bob) }.chats.none { it.id == chat })
    }

    @Test
    fun refusedActionsLeaveTheListAsItWas() {
        val bob = user("bob")
        val chat = group("bob")
        openDetails(chat)
        compose.waitUntil(WAIT_MS) { shown("member_row_$bob") }

        node("invite_nick_field").performTextReplacement("nobody")
        node("invite_button").performClick()
        // Inviting an unknown nick is refused with the server's not-found message.
        compose.waitForToast("Пользователь не найден")
        // After the refusal the typed nick is still in the field.
        compose.onNodeWithText("nobody").assertExists()

        // Bob leaves while the screen still lists him: muting him is refused and nothing changes.
        stub.call { removeMember(bob, chat, bob) }
        node("mute_member_$bob").performClick()
        node("mute_option_3", "mute_options").performClick()
        compose.waitForToast("Пользователь не состоит в чате")
        // After the refusal the mute options list stays open, which is why it is then cancelled by
        // hand.
        node("mute_option_0", "mute_options").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        node("member_row_$bob").assertExists()
        // The server now has only the creator as a member, while the screen still shows Bob's row.
        assertEquals(listOf(stub.userId), members(chat).map { it.id })
    }
}
