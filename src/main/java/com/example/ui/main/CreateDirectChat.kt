/*
 * Starts a direct chat with another user through the API. When that succeeds, it reloads the chat
 * list and opens the chat whose id the server returned. Results reach the UI only through the
 * passed Compose states and toasts, and nothing is returned.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager

internal suspend fun createDirectChat(
    api: ApiService,
    prefs: PreferencesManager,
    targetUserId: Int,
    context: Context,
    chatsList: MutableState<List<Chat>>,
    activeChat: MutableState<Chat?>,
    activeChatId: MutableState<Int?>,
    currentTab: MutableState<String>
) {
    try {
        val resp = api.createChat(prefs.userId, mapOf("type" to "direct", "target_user_id" to targetUserId))
        // A reply without success or without a chat id ends the call here, leaving the list and
        // active chat unchanged.
        if (!resp.success || resp.chatId == null) {
            Toast.makeText(context, resp.message ?: "Не удалось начать чат", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(context, "Чат открыт!", Toast.LENGTH_SHORT).show()
        // Refresh chats list
        val chatsResp = api.getChats(prefs.userId)
        if (chatsResp.success) {
            // Pinned chats come first, then later lastMessageTime strings, then higher ids; a null
            // time counts as an empty string, so it sorts after any non-empty time.
            chatsList.value = chatsResp.chats.sortedWith(compareByDescending<Chat> { it.isPinned }.thenByDescending { it.lastMessageTime ?: "" }.thenByDescending { it.id })
            // Открываем созданный/найденный чат
            val targetChat = chatsResp.chats.find { it.id == resp.chatId }
            // If the new id is missing from the refreshed list, the list is still replaced but no
            // chat is opened.
            if (targetChat != null) {
                activeChat.value = targetChat
                activeChatId.value = targetChat.id
                currentTab.value = "chats"
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
    }
}
