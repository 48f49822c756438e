/*
 * Builds a group or channel creation request from the dialog's state holders and sends it. On
 * success it calls onCreated; otherwise it writes a message into errorMsg. isLoading is cleared in
 * every outcome.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.ApiService

suspend fun createChatDialogRequest(
    api: ApiService,
    userId: Int,
    finalNick: String,
    onCreated: () -> Unit,
    isChannel: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    errorMsg: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // A false isChannel sends "group". The "username" field carries finalNick, not a value
        // read from a state holder.
        val chatData = mapOf(
            "type" to (if (isChannel.value) "channel" else "group"),
            "title" to title.value,
            "username" to finalNick,
            "description" to description.value
        )

        val res = api.createChat(userId, chatData)

        if (res.success) {
            onCreated()
        } else {
            // A failed response with a null message falls back to a fixed text.
            errorMsg.value = res.message ?: "Не удалось создать"
        }
    } catch (e: Exception) {
        errorMsg.value = "Исключение сети: ${e.localizedMessage}"
    } finally {
        // Runs after success, a failed response, or a caught exception, so the dialog never stays
        // in its loading state.
        isLoading.value = false
    }
}
