/*
 * Sends a chat's edited title, description and two flags to updateGroup, reading the edit states
 * at call time. It shows the outcome in a Toast and calls onChatModified only on success.
 * isUpdatingGroup is cleared in finally, so it is false after every path.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager

suspend fun updateChatGroupAction(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    context: Context,
    onChatModified: () -> Unit,
    nameEdit: MutableState<String>,
    descEdit: MutableState<String>,
    isPrivateChatState: MutableState<Boolean>,
    signaturesEnabledState: MutableState<Boolean>,
    isUpdatingGroup: MutableState<Boolean>
) {
    try {
        // Booleans are sent as 1 or 0. For example, a private chat with signatures off gives
        // is_private 1 and signatures_enabled 0.
        val requestBody = mapOf(
            "chat_id" to chat.id,
            "title" to nameEdit.value,
            "description" to descEdit.value,
            "is_private" to if (isPrivateChatState.value) 1 else 0,
            "signatures_enabled" to if (signaturesEnabledState.value) 1 else 0
        )
        val response = api.updateGroup(prefs.userId, requestBody)
        if (response.success) {
            Toast.makeText(context, "Изменения сохранены!", Toast.LENGTH_SHORT).show()
            onChatModified()
        } else {
            // This branch shows a fixed text and reads no message from the response.
            Toast.makeText(context, "Исключение при обновлении", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Every exception is reported as a network error, whatever its real cause.
        Toast.makeText(context, "Ошибка сети: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        isUpdatingGroup.value = false
    }
}
