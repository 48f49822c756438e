/*
 * Asks the server to add the current user to the clicked chat. On success it marks that chat as
 * joined in the search results and then calls loadChats with the shared screen state. A rejected
 * request or a thrown exception only shows a toast and leaves all state untouched.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope

suspend fun joinChat(
    api: ApiService, prefs: PreferencesManager, clickedChat: Chat, context: Context,
    searchChatsResult: MutableState<List<Chat>>,
    coroutineScope: CoroutineScope,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    chatsList: MutableState<List<Chat>>,
    activeChatId: MutableState<Int?>,
    activeChat: MutableState<Chat?>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>
) {
    try {
        val res = api.manageMember(prefs.userId, mapOf("chat_id" to clickedChat.id, "action" to "join"))
        if (res.success) {
            Toast.makeText(context, "Успешно присоединились к ${clickedChat.title}!", Toast.LENGTH_SHORT).show()
            searchChatsResult.value = searchChatsResult.value.map {
                // Only the entry with the same id is replaced by a copy, and the rest keep their
                // place. For example, membersCount 4 becomes 5 and myRole becomes "member".
                if (it.id == clickedChat.id) it.copy(membersCount = it.membersCount + 1, myRole = "member") else it
            }
            // Загружаем чаты сразу
            loadChats(coroutineScope, api, prefs, isMaintenance, isBanned, chatsList, activeChatId, activeChat, maintenanceMessage, banMessage)
        } else {
            // A null server message falls back to a fixed text, shown with the longer toast
            // duration.
            Toast.makeText(context, res.message ?: "Не удалось вступить", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка при подключении: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
