/*
 * Toggles a member's right to send photos in the chat. isAllowed is the current state, and the
 * request asks for its opposite. A successful reply shows which way the change went and reloads
 * the member list through loadMembers. A refusal shows the server's message, or a fallback text
 * when that message is null.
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

suspend fun photoPermissionAction(
    isAllowed: Boolean,
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    member: ChatMember,
    context: Context,
    scope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>
) {
    try {
        // Example: isAllowed true sends revoke_photo, and false sends grant_photo.
        val action = if (isAllowed) "revoke_photo" else "grant_photo"
        val res = api.manageMember(
            prefs.userId,
            mapOf(
                "chat_id" to chat.id,
                "username" to member.username,
                "action" to action
            )
        )
        if (res.success) {
            // The toast follows the same flag, so it describes the change just made rather than
            // the old state.
            Toast.makeText(
                context, if (isAllowed) "Разрешение на фото отозвано" else "Разрешение на фото выдано"
            , Toast.LENGTH_SHORT
            ).show()
            loadMembers(scope, isLoadingMembers, api, prefs, chat, membersList)
        } else {
            Toast.makeText(context, res.message ?: "Не удалось", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Unlike makeEditorAction, no busy flag is reset here. A failure only shows a toast.
        Toast.makeText(context, "Сбой: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
