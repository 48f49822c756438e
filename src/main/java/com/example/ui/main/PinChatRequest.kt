/*
 * Toggles a chat's pinned flag on the server through createChat with action "pin". It computes the
 * opposite of the chat's current isPinned value and sends that. On success it shows a toast naming
 * the new state and reloads the chat list via loadChats. The active chat selection is left as is.
 * Failures are shown as long toasts.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

suspend fun pinChatRequest(
    chat: Chat,
    api: ApiService,
    prefs: PreferencesManager,
    context: Context,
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
        // Toggle: unpin when already pinned, otherwise pin
        val targetPinState = if ((chat.isPinned ?: 0) == 1) 0 else 1
        // For example, isPinned = 1 sends pin = 0. Null, 0, or any other value such as 2 sends pin
        // = 1.
        val data = mapOf(
            "action" to "pin",
            "chat_id" to chat.id,
            "pin" to targetPinState
        )
        val response = api.createChat(prefs.userId, data)

        if (response.success) {
            // The text follows the requested state, not a value read back from the server.
            Toast.makeText(
                context,
                if (targetPinState == 1) "Чат закреплен" else "Чат откреплен",
                Toast.LENGTH_SHORT
            ).show()

            // The refetched list is what reflects the new pin state, since the chat object passed
            // in is not modified.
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
            // Falls back to a fixed text when the failed response has no message.
            Toast.makeText(
                context,
                response.message ?: "Ошибка изменения закрепления",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        // The local chat stays unchanged because loadChats is not called on this path.
        Toast.makeText(
            context,
            "Исключение: ${e.localizedMessage}",
            Toast.LENGTH_LONG
        ).show()
    }
}
