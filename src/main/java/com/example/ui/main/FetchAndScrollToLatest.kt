/*
 * Fetches messages for one chat, passing lastFetchedId, then merges them into messagesList and
 * moves lastFetchedId to the highest id. It then animates the list to its last item, and any
 * exception is silently swallowed.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager

suspend fun fetchAndScrollToLatest(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    listState: LazyListState,
    lastFetchedId: MutableState<Int>,
    messagesList: MutableState<List<Message>>
) {
    try {
        val response = api.getMessages(prefs.getUserId(), chat.id, lastFetchedId.value)
        if (response.success && response.messages.isNotEmpty()) {
            // The merge dedupes by id and sorts ascending; e.g. existing ids 1,2 plus fetched 2,3
            // give 1,2,3.
            messagesList.value = (messagesList.value + response.messages).distinctBy { it.id }.sortedBy { it.id }
            lastFetchedId.value = messagesList.value.lastOrNull()?.id ?: lastFetchedId.value
        }
        if (messagesList.value.isNotEmpty()) {
            listState.animateScrollToItem(messagesList.value.size - 1)
        }
    } catch (_: Exception) {
    }
}
