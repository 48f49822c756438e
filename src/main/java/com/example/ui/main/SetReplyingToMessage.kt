/*
 * Stores the invoked message as the one being replied to, replacing any earlier choice.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState

import com.example.data.Message

internal class SetReplyingToMessage(
    private val replyingToMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        replyingToMessage.value = msg
    }
}
