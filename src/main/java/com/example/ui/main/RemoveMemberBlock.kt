/*
 * Returns a suspend block that removes the given member from the chat through the API, acting as
 * the current user. On success it shows a toast and reloads the member list via loadMembers,
 * passing along the same scope and state holders. An unsuccessful response does nothing visible,
 * and an exception shows a failure toast.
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

fun removeMemberBlock(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    member: ChatMember,
    context: Context,
    coroutineScope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>
): suspend CoroutineScope.() -> Unit = {
    try {
        val response = api.removeMember(prefs.userId, chat.id, member.id)
        if (response.success) {
            Toast.makeText(
                context,
                "Исключен из группы!",
                Toast.LENGTH_SHORT
            ).show()
            loadMembers(coroutineScope, isLoadingMembers, api, prefs, chat, membersList)
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Сбой удаления",
            Toast.LENGTH_SHORT
        ).show()
    }
}
