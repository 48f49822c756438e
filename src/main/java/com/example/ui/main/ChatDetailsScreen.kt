package com.example.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.data.Chat

// PLACEHOLDER: replaced by the chat details work (J13).
@Composable
fun ChatDetailsScreen(state: MainState, chat: Chat, onBack: () -> Unit) {
    Text(chat.title)
}
