/*
 * Sends one message, then fetches messages with lastFetchedId as the cursor, merges them into the
 * list and scrolls to the end. Exceptions are swallowed, and finally always clears isSending, even
 * after an early return on a refused send.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager

suspend fun sendConversationMessage(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    formattedText: String,
    listState: LazyListState,
    lastFetchedId: MutableState<Int>,
    messagesList: MutableState<List<Message>>,
    isSending: MutableState<Boolean>
) {
    try {
        val userId = prefs.getUserId()
        val params = mapOf(
            "chat_id" to chat.id,
            "message_text" to formattedText
        )

        val result = api.sendMessage(userId, params)
        if (!result.success) return

        val fetched = api.getMessages(userId, chat.id, lastFetchedId.value)
        if (fetched.success && fetched.messages.isNotEmpty()) {
            // Keeps the first copy of each id, so existing entries win over fetched ones, then
            // sorts ascending: for example, [3,5] plus [5,6] gives [3,5,6].
            messagesList.value = (messagesList.value + fetched.messages)
                .distinctBy { msg -> msg.id }
                .sortedBy { msg -> msg.id }
            // Moves the cursor to the highest id, which is 6 in that example.
            lastFetchedId.value = messagesList.value.lastOrNull()?.id ?: lastFetchedId.value
        }

        if (messagesList.value.isNotEmpty()) {
            val lastIdx = messagesList.value.size - 1
            listState.animateScrollToItem(lastIdx)
        }
    } catch (_: Exception) {
    } finally {
        isSending.value = false
    }
}
