/*
 * Adds a user to a chat by nickname through manageMember. On success it clears the nickname field
 * and reloads the member list with loadMembers. isInviting is reset in finally, so the flag reads
 * false after success, rejection or exception; this function only ever sets it to false.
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

suspend fun inviteMemberAction(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    context: Context,
    inviteUserNick: MutableState<String>,
    coroutineScope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>,
    isInviting: MutableState<Boolean>
) {
    try {
        // The body sends action "add" with the nickname exactly as typed, and inviteUserNick is
        // read once here, before the request.
        val body = mapOf(
            "chat_id" to chat.id,
            "username" to inviteUserNick.value,
            "action" to "add"
        )
        val resp = api.manageMember(prefs.userId, body)
        if (resp.success) {
            Toast.makeText(context, "Добавлен успешно!", Toast.LENGTH_SHORT).show()
            // The field is cleared only on success, so after a failure the typed nickname stays
            // for a retry.
            inviteUserNick.value = ""
            // Refreshes the members with the same api, prefs and chat, handing over the loading
            // flag and list state for that reload.
            loadMembers(coroutineScope, isLoadingMembers, api, prefs, chat, membersList)
        } else {
            // A server message is shown when present; otherwise a fixed fallback text is used.
            Toast.makeText(context, resp.message ?: "Не удалось добавить", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Сбой: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        isInviting.value = false
    }
}
