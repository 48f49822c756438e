package com.example.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.data.Chat
import com.example.data.Message

// PLACEHOLDER: replaced by the conversation work (J9-J12).
@Composable
fun ConversationScreen(state: MainState, chat: Chat, onBack: () -> Unit, onOpenDetails: () -> Unit) {
    Text(chat.title)
}

@Composable
fun MessageBubble(
    message: Message,
    isMine: Boolean,
    onReply: (Message) -> Unit,
    onForward: (Message) -> Unit,
    isChannel: Boolean,
    onViewProfile: (Int) -> Unit,
    onLoadProfile: (Message) -> Unit,
    onToggleReaction: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    myRole: String?,
    chatType: String,
    currentUserId: Int,
    isPowerSaving: Boolean,
    showSignatures: Boolean,
    onMentionClick: (String) -> Unit,
    onPhotoAction: (String) -> Unit
) {
    Text(message.messageText)
}
