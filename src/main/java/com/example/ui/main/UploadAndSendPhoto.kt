/*
 * Uploads a photo part, then sends a chat message whose text wraps the returned URL in a PHOTO_MSG
 * tag, with a REPLY_TO tag in front when a reply target is set. After a successful send, it
 * fetches messages, merges them the same way fetchAndScrollToLatest does, and jumps to the last
 * item without animation. Failures show a Toast, and the finally block always resets
 * isUploadingPhoto to false.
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

import okhttp3.MultipartBody

suspend fun uploadAndSendPhoto(
    api: ApiService,
    prefs: PreferencesManager,
    filePart: MultipartBody.Part,
    chat: Chat,
    listState: LazyListState,
    context: Context,
    replyingToMessage: MutableState<Message?>,
    lastFetchedId: MutableState<Int>,
    messagesList: MutableState<List<Message>>,
    isUploadingPhoto: MutableState<Boolean>
) {
    try {
        val uploadResponse = api.uploadPhoto(prefs.getUserId(), filePart)
        if (uploadResponse.success && !uploadResponse.photoUrl.isNullOrEmpty()) {
            val photoTag = "PHOTO_MSG[${uploadResponse.photoUrl}]"
            val finalMsgText = if (replyingToMessage.value != null) {
                val replyId = replyingToMessage.value!!.id
                val replyAuthor = replyingToMessage.value!!.senderName ?: "Аноним"
                // The reply preview is the parsed clean text, cut to at most 30 characters.
                val replyPreview = parseMessageContent(replyingToMessage.value!!.messageText).cleanText.take(30)
                "REPLY_TO[id:$replyId,author:$replyAuthor,text:$replyPreview]$photoTag"
            } else photoTag

            // The reply target is cleared once the text is built and before sending, so it stays
            // cleared even if the send fails.
            replyingToMessage.value = null
            val msgResponse = api.sendMessage(prefs.getUserId(), mutableMapOf("chat_id" to chat.id, "message_text" to finalMsgText))
            if (msgResponse.success) {
                val fetchResponse = api.getMessages(prefs.getUserId(), chat.id, lastFetchedId.value)
                if (fetchResponse.success && fetchResponse.messages.isNotEmpty()) {
                    messagesList.value = (messagesList.value + fetchResponse.messages).distinctBy { it.id }.sortedBy { it.id }
                    lastFetchedId.value = messagesList.value.lastOrNull()?.id ?: lastFetchedId.value
                }
                // This scrolls even when the fetch brought nothing new, as long as the list is not
                // empty.
                if (messagesList.value.isNotEmpty()) listState.scrollToItem(messagesList.value.size - 1)
            }
        } else Toast.makeText(context, uploadResponse.message ?: "Ошибка при отправке фото", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение при отправке: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        isUploadingPhoto.value = false
    }
}
