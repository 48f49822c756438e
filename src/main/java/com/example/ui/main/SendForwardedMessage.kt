package com.example.ui.main

import android.content.Context
import android.widget.Toast

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager

/**
 * Posts the payload as ordinary message_text. An exception from getUserId or sendMessage, or a
 * refusal from the server, leads to the failure toast.
 */
suspend fun sendForwardedMessage(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    forwardPayload: String,
    context: Context,
    targetChatName: String
) {
    try {
        val params = mapOf(
            "chat_id" to chat.id,
            "message_text" to forwardPayload
        )
        if (api.sendMessage(prefs.getUserId(), params).success) {
            Toast.makeText(context, "Успешно отправлено в $targetChatName! 🚀", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Сбой при пересылке", Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "Сбой при пересылке", Toast.LENGTH_SHORT).show()
    }
}
