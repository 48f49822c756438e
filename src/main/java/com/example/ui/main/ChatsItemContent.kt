/*
 * Renders one chat of a lazy list by index. It looks up the chat and binds each callback to that
 * chat as a no-argument lambda. It then passes the chat and the three lambdas to ChatListItem.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.Chat

internal class ChatsItemContent(
    private val items: List<Chat>,
    private val onChatSelected: (Chat) -> Unit,
    private val onPinToggle: (Chat) -> Unit,
    private val onDeleteForMe: (Chat) -> Unit
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val chat = items[index]
        // Keyed on both the callback and the chat, so each bound lambda is rebuilt only when one
        // of them changes, and is otherwise reused across recompositions.
        val selectChat = remember(onChatSelected, chat) { { onChatSelected(chat) } }
        val togglePin = remember(onPinToggle, chat) { { onPinToggle(chat) } }
        val deleteForMe = remember(onDeleteForMe, chat) { { onDeleteForMe(chat) } }
        ChatListItem(
            chat = chat,
            onSelect = selectChat,
            onPinToggle = togglePin,
            onDeleteForMe = deleteForMe
        )
    }
}
