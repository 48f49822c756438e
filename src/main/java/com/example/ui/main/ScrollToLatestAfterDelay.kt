/*
 * Waits 100 ms, then animates the list to its last message, if there is one.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.data.Message

import kotlinx.coroutines.delay

suspend fun scrollToLatestAfterDelay(
    listState: LazyListState,
    messagesList: MutableState<List<Message>>
) {
    delay(100)
    // Any exception from the scroll is swallowed, so the caller never sees a failure.
    try {
        if (messagesList.value.isNotEmpty()) {
            val lastIndex = messagesList.value.size - 1
            listState.animateScrollToItem(lastIndex)
        }
    } catch (_: Exception) { }
}
