package com.example.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.data.Chat
import com.example.data.Gift

// PLACEHOLDER: replaced by the profile and gifts work (J14-J15).
@Composable
fun ProfileScreen(state: MainState, userId: Int, onBack: (() -> Unit)?) {
    Text("profile $userId")
}

@Composable
fun SendGiftDialog(state: MainState, chat: Chat, onDismiss: () -> Unit) {
    Text(chat.title)
}

@Composable
fun GiftCardContent(gift: Gift) {
    Text(gift.giftName)
}

fun getRarityColor(rarity: String?): Color = Color.Gray
