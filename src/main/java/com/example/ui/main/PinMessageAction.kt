/*
 * Pins a chat message: invoking it launches a coroutine that sends a pin request for that message
 * under the stored user id. On success it flags the message pinned in the shared list, and
 * otherwise a short toast reports the failure.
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

internal class PinMessageAction(
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val context: Context,
    private val messagesList: MutableState<List<Message>>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // invoke does not wait for the request; the call and any list update happen inside this
        // coroutine.
        coroutineScope.launch {
            try {
                val res = api.sendMessage(
                    prefs.userId,
                    mapOf("chat_id" to chat.id, "action" to "pin", "message_id" to msg.id)
                )
                // A refused request shows the response's message, or a generic error text when
                // that is null.
                if (res.success) {
                    // A new list is assigned so observers of the state see the change. For
                    // example, ids 1, 2, 3 with msg.id 2 give a list where only id 2 is copied
                    // with isPinned = 1.
                    messagesList.value =
                        messagesList.value.map { if (it.id == msg.id) it.copy(isPinned = 1) else it }
                } else Toast.makeText(context, res.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Ошибка сети", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
