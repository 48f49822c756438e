/*
 * Returns a suspend block for a coroutine launch that removes the current user from the chat
 * through the API.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

fun leaveChatBlock(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    context: Context,
    onLeftChat: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    try {
        // Leaving is removing the current user from the chat
        val response = api.removeMember(prefs.userId, chat.id, prefs.userId)
        if (response.success) {
            Toast.makeText(
                context,
                "Вы вышли из чата",
                Toast.LENGTH_SHORT
            ).show()
            // Only a successful response triggers the callback; an unsuccessful one shows nothing,
            // and any thrown exception shows the failure toast instead.
            onLeftChat()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Сбой",
            Toast.LENGTH_SHORT
        ).show()
    }
}
