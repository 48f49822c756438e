package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.ChatMember

/**
 * Each click sets this member as the one being muted in the shared state.
 */
class SetMutingMemberClick(
    private val member: ChatMember,
    private val mutingMember: MutableState<ChatMember?>
) : () -> Unit {
    override fun invoke() {
        mutingMember.value = member
    }
}
