/*
 * Asks the server to remove a chat for the current user only, using createChat with an "action"
 * entry. On success it shows a short toast and drops the active chat if it is the deleted one. It
 * then reloads the chat list through loadChats, passing the shared state holders along. A failed
 * response or an exception only shows a long toast and changes no state.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

suspend fun deleteChatRequest(
    chat: Chat,
    api: ApiService,
    prefs: PreferencesManager,
    context: Context,
    activeChatId: MutableState<Int?>,
    activeChat: MutableState<Chat?>,
    coroutineScope: CoroutineScope,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    chatsList: MutableState<List<Chat>>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>
) {
    try {
        val data = mapOf(
            "action" to "delete_for_me",
            "chat_id" to chat.id
        )
        // prefs.userId identifies the caller, and the map's "action" value selects deletion
        // instead of creation.
        val response = api.createChat(prefs.userId, data)

        if (response.success) {
            Toast.makeText(
                context,
                "Чат удален для вас",
                Toast.LENGTH_SHORT
            ).show()

            // Both the id and the Chat object are cleared together so they stay consistent.
            // Another open chat stays selected.
            if (activeChatId.value == chat.id) {
                activeChatId.value = null
                activeChat.value = null
            }

            // The list is refetched rather than edited locally. The screen's state holders go to
            // loadChats unchanged so it can update them.
            loadChats(
                coroutineScope,
                api,
                prefs,
                isMaintenance,
                isBanned,
                chatsList,
                activeChatId,
                activeChat,
                maintenanceMessage,
                banMessage
            )
        } else {
            Toast.makeText(
                context,
                response.message ?: "Ошибка удаления чата",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        // Any exception here, a network failure included, is reported only as a toast.
        Toast.makeText(
            context,
            "Исключение: ${e.localizedMessage}",
            Toast.LENGTH_LONG
        ).show()
    }
}
