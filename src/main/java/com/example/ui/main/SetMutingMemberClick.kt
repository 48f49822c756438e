package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.ChatMember

/**
 * Each click passes this member to setMutingMember with the shared state.
 */
class SetMutingMemberClick(
    private val member: ChatMember,
    private val mutingMember: MutableState<ChatMember?>
) : () -> Unit {
    override fun invoke() {
        setMutingMember(mutingMember, member)
    }
}
