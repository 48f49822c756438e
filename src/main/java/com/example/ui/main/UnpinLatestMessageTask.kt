/*
 * Unpins one message fixed at construction: invoke sends an unpin request for latestPinned under
 * the stored user id. On success it clears that message's pinned flag in the shared list, and a
 * refusal or an exception shows a toast instead. The caller supplies the coroutine.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager

/**
 * Открепление последнего закрепленного сообщения.
 */
internal class UnpinLatestMessageTask(
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val latestPinned: Message,
    private val context: Context,
    private val messagesList: MutableState<List<Message>>
) {
    /**
     * Must be called from a coroutine and suspends until the request completes.
     */
    suspend fun invoke() {
        try {
            val res = api.sendMessage(
                prefs.userId,
                mapOf("chat_id" to chat.id, "action" to "unpin", "message_id" to latestPinned.id)
            )
            if (res.success) {
                // Only the entry whose id matches latestPinned.id gets isPinned = 0. If that id is
                // no longer in the list, the new list holds the same entries.
                messagesList.value = messagesList.value.map {
                    if (it.id == latestPinned.id) it.copy(isPinned = 0) else it
                }
            } else {
                Toast.makeText(context, res.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка сети", Toast.LENGTH_SHORT).show()
        }
    }
}
