/*
 * Renders one conversation message by taking the message at the given index and passing it to
 * MessageBubble, with flags derived from the chat and the preferences. Reply, forward and
 * photo-tap callbacks write into MutableState holders that the caller owns. Pin, unpin and delete
 * actions also share the mutable message list. All callback objects are remembered, so
 * recompositions reuse them.
 */
package com.example.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.Chat
import com.example.data.Message
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope
import com.example.data.ApiService

import android.content.Context

/**
 * One message in the conversation LazyColumn.
 */
internal class ConversationMessageItem(
    private val items: List<Message>,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val onViewProfile: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val context: Context,
    private val onMentionClick: (String) -> Unit,
    private val replyingToMessage: MutableState<Message?>,
    private val messageToForward: MutableState<Message?>,
    private val messagesList: MutableState<List<Message>>,
    private val activePhotoUrl: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items; an out-of-range index throws.
        val msg = items[index]
        val isMine = msg.senderId == prefs.getUserId()
        // Only an exact "channel" type counts; any other string gives false.
        val isChannel = chat.type == "channel"
        val myRole = chat.myRole
        val chatType = chat.type
        val currentUserId = prefs.getUserId()
        val isPowerSaving = prefs.isPowerSavingEnabled()
        // A null value counts as disabled, and only exactly 1 enables signatures; for example, 2
        // gives false.
        val showSignatures = (chat.signaturesEnabled ?: 0) == 1

        MessageBubble(
            message = msg,
            isMine = isMine,
            onReply = remember { SetReplyingToMessage(replyingToMessage) },
            onForward = remember { SetMessageToForward(messageToForward) },
            isChannel = isChannel,
            onViewProfile = onViewProfile,
            onPin = remember(coroutineScope, api, prefs, chat, context) {
                // Rebuilt only when one of the five keys changes. Otherwise the same action
                // instance survives recomposition.
                PinMessageAction(coroutineScope, api, prefs, chat, context, messagesList)
            },
            onUnpin = remember(coroutineScope, api, prefs, chat, context) {
                UnpinMessageAction(coroutineScope, api, prefs, chat, context, messagesList)
            },
            onDelete = remember(coroutineScope, api, prefs, chat, context) {
                DeleteMessageHandler(coroutineScope, api, prefs, chat, context, messagesList)
            },
            myRole = myRole,
            chatType = chatType,
            currentUserId = currentUserId,
            isPowerSaving = isPowerSaving,
            showSignatures = showSignatures,
            onMentionClick = onMentionClick,
            onPhotoClick = remember { PhotoUrlSetter(activePhotoUrl) }
        )
    }
}
