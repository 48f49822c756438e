/*
 * Stores the invoked message in the shared forward state, replacing any message held before.
 */
package com.example.ui.main

import androidx.compose.runtime.MutableState

import com.example.data.Message

internal class SetMessageToForward(
    private val messageToForward: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        messageToForward.value = msg
    }
}
