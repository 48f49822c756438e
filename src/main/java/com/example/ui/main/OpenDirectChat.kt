package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import com.example.data.User

/**
 * Creates a direct chat with the clicked user and refetches all of the user's chats. It stores
 * them in sorted order and makes the new chat the active one on the "chats" tab. Failures and
 * exceptions only show a toast.
 */
suspend fun openDirectChat(
    api: ApiService, prefs: PreferencesManager, clickedUser: User, context: Context,
    chatsList: MutableState<List<Chat>>,
    activeChat: MutableState<Chat?>,
    activeChatId: MutableState<Int?>,
    currentTab: MutableState<String>
) {
    try {
        // Создаем личный диалог с пользователем
        val res = api.createChat(
            prefs.userId,
            mapOf("type" to "direct", "target_user_id" to clickedUser.id)
        )

        // A successful reply without a chatId is handled like a failure.
        if (res.success && res.chatId != null) {
            Toast.makeText(context, "Чат открыт!", Toast.LENGTH_SHORT).show()

            // Подгружаем свежие диалоги, чтобы диалог точно появился
            val chatsRes = api.getChats(prefs.userId)
            // If this second request fails, nothing is shown, even though the success toast has
            // already appeared.
            if (chatsRes.success) {
                // Pinned chats come first, then later lastMessageTime compared as strings with
                // null treated as "", then the higher id. For example, two unpinned chats with
                // equal times put id 9 before id 4.
                chatsList.value = chatsRes.chats.sortedWith(
                    compareByDescending<Chat> { it.isPinned == 1 }
                        .thenByDescending { it.lastMessageTime ?: "" }
                        .thenByDescending { it.id }
                )
                val foundChat = chatsRes.chats.find { it.id == res.chatId }
                // If the new chat is missing from the list, the active chat and tab stay as they
                // were.
                if (foundChat != null) {
                    activeChat.value = foundChat
                    activeChatId.value = foundChat.id
                    currentTab.value = "chats"
                }
            }
        } else {
            Toast.makeText(context, res.message ?: "Не удалось начать чат", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
    }
}
