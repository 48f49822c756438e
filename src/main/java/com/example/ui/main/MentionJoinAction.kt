/*
 * Joins the current user to a chat or channel, then refreshes the chat list and opens that chat.
 */
package com.example.ui.main

suspend fun mentionJoinAction(
    api: com.example.data.ApiService,
    prefs: com.example.data.PreferencesManager,
    chat: com.example.data.Chat,
    context: android.content.Context,
    isChannel: Boolean,
    onRefreshChats: () -> Unit,
    onOpenChat: (com.example.data.Chat) -> Unit,
    isMemberState: androidx.compose.runtime.MutableState<Boolean>,
    isActionLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // Membership goes through a manage endpoint, with action join for this chat id.
        val resp = api.manageMember(
            prefs.getUserId(),
            mapOf("chat_id" to chat.id, "action" to "join")
        )
        if (resp.success) {
            // Local membership flips only after the server reports success.
            isMemberState.value = true
            android.widget.Toast.makeText(
                context,
                if (isChannel) "Вы успешно подписались!" else "Вы вступили в чат!",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            onRefreshChats()
            // Opens a copy marked as a member, because the passed chat keeps its old membership
            // value.
            onOpenChat(chat.copy(isMember = true))
        } else {
            // Failures use the longer toast duration, unlike the success message.
            android.widget.Toast.makeText(
                context,
                resp.message ?: "Не удалось присоединиться",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        android.widget.Toast.makeText(
            context,
            "Ошибка сети: ${e.localizedMessage}",
            android.widget.Toast.LENGTH_LONG
        ).show()
    } finally {
        // Clears the loading flag in every outcome.
        isActionLoading.value = false
    }
}
