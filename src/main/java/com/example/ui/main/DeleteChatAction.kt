/*
 * Asks the server to delete a chat for the stored user and reports the outcome with a Toast.
 * onLeftChat runs only after a successful response, so failures leave the caller where it was.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager

suspend fun deleteChatAction(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    context: Context,
    onLeftChat: () -> Unit
) {
    try {
        val resp = api.deleteChat(prefs.userId, chat.id)
        if (resp.success) {
            // A type of exactly "channel" gets the channel wording. Every other type gets the chat
            // wording.
            Toast.makeText(context, if (chat.type == "channel") "Канал удален" else "Чат удален", Toast.LENGTH_SHORT).show()
            onLeftChat()
        } else {
            Toast.makeText(context, resp.message ?: "Не удалось удалить", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any thrown exception is caught and shown as a Toast rather than passed up to the calling
        // coroutine.
        Toast.makeText(context, "Сбой удаления: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
