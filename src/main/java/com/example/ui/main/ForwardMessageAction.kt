/*
 * Acts as a no-argument callback that forwards one message: it builds a payload prefixed with the
 * original sender's name, launches sendForwardedMessage in the given scope, and clears the
 * pending-forward state.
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

class ForwardMessageAction(
    private val forwardMsg: Message,
    private val parsedForwardText: String,
    private val chat: Chat,
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val messageToForward: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        val formattedForwardPayload = "FORWARDED_FROM[author:${forwardMsg.senderName ?: "Аноним"}]$parsedForwardText"
        val targetChatName = chat.title ?: "Чат"

        coroutineScope.launch {
            sendForwardedMessage(api, prefs, chat, formattedForwardPayload, context, targetChatName)
        }

        // This runs right after the launch, without waiting for the send, so the forward selection
        // closes even when sending later fails.
        messageToForward.value = null
    }
}
