/*
 * Sends one text message, optionally as a reply, then fetches newer messages so the sent one shows
 * up in the list. After a successful send it merges the fetched messages into the list, advances
 * the lastFetchedId cursor and scrolls to the newest item. A rejected send or a thrown exception
 * shows a long toast. isSending is set back to false however invoke ends.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager
import org.json.JSONObject
import retrofit2.HttpException

class SendMessageAction(
    private val chat: Chat,
    private val textToSend: String,
    private val parentReplyId: Int?,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val listState: LazyListState,
    private val context: Context,
    private val lastFetchedId: MutableState<Int>,
    private val messagesList: MutableState<List<Message>>,
    private val isSending: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val params = mutableMapOf<String, Any>(
                "chat_id" to chat.id,
                "message_text" to textToSend
            )
            // The reply key is added only for replies, so top-level messages carry no reply field.
            if (parentReplyId != null) {
                params["reply_to_message_id"] = parentReplyId
            }
            val resp = api.sendMessage(prefs.userId, params)
            if (resp.success) {
                // Passes lastFetchedId as the cursor, so only messages relative to it are
                // requested rather than the whole chat.
                val msgsResp = api.getMessages(prefs.userId, chat.id, lastFetchedId.value)
                if (msgsResp.success && msgsResp.messages.isNotEmpty()) {
                    // Example: list ids [1,2] plus fetched [2,3] give [1,2,3]. distinctBy keeps
                    // the first copy, so an entry already in the list wins over the fetched one.
                    messagesList.value = (messagesList.value + msgsResp.messages).distinctBy { it.id }.sortedBy { it.id }
                    // The cursor becomes the highest id after sorting. The fallback applies only
                    // to an empty list, which cannot occur here because fetched messages were just
                    // added.
                    lastFetchedId.value = messagesList.value.lastOrNull()?.id ?: lastFetchedId.value
                }
                if (messagesList.value.isNotEmpty()) {
                    // A failed scroll is not reported to the user
                    try {
                        // Scrolls to the last index: a list of size 3 scrolls to index 2, the
                        // message with the highest id.
                        listState.animateScrollToItem(messagesList.value.size - 1)
                    } catch (ignored: Exception) {
                    }
                }
            } else {
                Toast.makeText(context, resp.message ?: "Ошибка при отправке", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            val errMsg = if (e is HttpException) {
                try {
                    val errBody = e.response()?.errorBody()?.string()
                    // A null body becomes an empty string, which JSONObject rejects, so control
                    // falls to the connection-error text below.
                    val json = JSONObject(errBody ?: "")
                    // optString returns the default when the JSON has no "message" key.
                    json.optString("message", "Ошибка сервера")
                } catch (ignored: Exception) { "Ошибка соединения: ${e.message()}" }
            } else {
                "Ошибка подключения: ${e.localizedMessage}"
            }
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        } finally {
            // Runs after success, server rejection and exceptions alike, so the sending flag is
            // never left set.
            isSending.value = false
        }
    }
}
