/*
 * Deletes a chat message when invoked with it. A coroutine sends a delete action for this chat to
 * the server and, on success, drops the message from the shared list state. Otherwise a short
 * toast shows the server's message, or a network error if the call throws.
 */
package com.example.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteMessageHandler(
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val context: Context,
    private val messagesList: MutableState<List<Message>>
) : (Message) -> Unit {
    override fun invoke(messageToDelete: Message) {
        coroutineScope.launch {
            try {
                // The delete goes through the same sendMessage endpoint as text messages; the
                // "action" key marks it as a delete.
                val actionRequest = mapOf(
                    "chat_id" to chat.id,
                    "action" to "delete",
                    "message_id" to messageToDelete.id
                )
                val response = api.sendMessage(prefs.userId, actionRequest)
                if (response.success) {
                    // Removes every entry with that id, so duplicates go too. If the id is absent,
                    // the list is unchanged.
                    messagesList.value = messagesList.value.filter { it.id != messageToDelete.id }
                } else {
                    android.widget.Toast.makeText(
                        context,
                        response.message ?: "Ошибка",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception from the request ends here with the same generic network message,
                // whatever its cause.
                android.widget.Toast.makeText(
                    context,
                    "Ошибка сети",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
