/*
 * Asks the server to make the user typed into inviteUserNick an editor of the chat, and reports
 * the outcome by toast. On success the field is cleared and the member list is reloaded through
 * loadMembers. A refusal or an exception only shows a message. The finally block clears isInviting
 * in every case, so a caller's busy flag is always reset.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope

suspend fun makeEditorAction(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    context: Context,
    inviteUserNick: MutableState<String>,
    scope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>,
    isInviting: MutableState<Boolean>
) {
    try {
        val resEditor = api.manageMember(
            prefs.userId,
            mapOf(
                "chat_id" to chat.id,
                "username" to inviteUserNick.value,
                "action" to "make_editor"
            )
        )
        if (resEditor.success) {
            // The same make_editor action is labeled editor for channels and moderator for any
            // other chat type.
            Toast.makeText(
                context,
                if (chat.type == "channel") "Редактор назначен!" else "Модератор назначен!",
                Toast.LENGTH_SHORT
            )
                .show()
            inviteUserNick.value = ""
            loadMembers(scope, isLoadingMembers, api, prefs, chat, membersList)
        } else {
            Toast.makeText(context, resEditor.message ?: "Не удалось", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Сбой: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        isInviting.value = false
    }
}
