/*
 * States for resolving a mention: not found, loading, a found user or chat, or an error carrying a
 * message.
 */
package com.example.ui.main

import com.example.data.Chat
import com.example.data.User

sealed class MentionState {
    object NotFound : MentionState()
    object Loading : MentionState()
    data class UserFound(val user: User) : MentionState()
    data class ChatFound(val chat: Chat) : MentionState()
    data class Error(val message: String) : MentionState()
}
