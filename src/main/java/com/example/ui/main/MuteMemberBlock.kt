/*
 * Returns a suspend block that asks the API to mute one chat member until a given time, then
 * reports the result by toast. On success it clears the shared muting-member state, which
 * SetMutingMemberClick fills, and reloads the member list through loadMembers. On a reported
 * failure it shows the server message or a fallback, and on an exception its localized message.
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

fun muteMemberBlock(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    target: ChatMember,
    muteUntil: Long,
    context: Context,
    label: String,
    mutingMember: MutableState<ChatMember?>,
    coroutineScope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>
): suspend CoroutineScope.() -> Unit = {
    try {
        // These keys form the request manageMember receives, and muteUntil is sent exactly as
        // passed in.
        val body = mapOf<String, Any>(
            "chat_id" to chat.id,
            "username" to target.username,
            "action" to "mute",
            "mute_until" to muteUntil
        )
        val response = api.manageMember(prefs.userId, body)
        if (response.success) {
            Toast.makeText(
                context,
                "Ограничение установлено: $label",
                Toast.LENGTH_SHORT
            ).show()
            mutingMember.value = null
            loadMembers(coroutineScope, isLoadingMembers, api, prefs, chat, membersList)
        } else {
            Toast.makeText(
                context,
                response.message ?: "Не удалось",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Ошибка: ${e.localizedMessage}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
