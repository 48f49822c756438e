/*
 * Animates the list to the message with the pinned message's id, and does nothing when that id is
 * absent from the loaded list.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.data.Message

suspend fun scrollToPinnedMessage(
    listState: LazyListState,
    messagesList: MutableState<List<Message>>,
    latestPinned: Message
) {
    val targetIndex = messagesList.value.indexOfFirst { it.id == latestPinned.id }
    if (targetIndex != -1) {
        listState.animateScrollToItem(targetIndex)
    }
}
