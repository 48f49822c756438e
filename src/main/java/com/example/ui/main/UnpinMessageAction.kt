/*
 * Unpins a chat message: invoking it launches a coroutine that sends an unpin request for that
 * message under the stored user id. On success it clears the message's pinned flag in the shared
 * list, and otherwise a short toast reports the failure.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnpinMessageAction(
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val context: Context,
    private val messagesList: MutableState<List<Message>>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // invoke does not wait for the request; the result is handled later inside this coroutine.
        coroutineScope.launch {
            try {
                val res = api.sendMessage(
                    prefs.userId,
                    mapOf("chat_id" to chat.id, "action" to "unpin", "message_id" to msg.id)
                )
                // A refused request shows the response's message, or a generic error text when
                // that is null.
                if (res.success) {
                    // A new list replaces the old one so readers of the state see the change. A
                    // message id not found in the list leaves every entry as it was.
                    messagesList.value =
                        messagesList.value.map { if (it.id == msg.id) it.copy(isPinned = 0) else it }
                } else Toast.makeText(context, res.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception thrown by the request, not only network failures, ends here with
                // the same toast.
                Toast.makeText(context, "Ошибка сети", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
