package com.example.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each invoke launches a separate coroutine in the given scope, so repeated clicks start
 * independent removeMemberBlock runs rather than being ignored or queued.
 */
class RemoveMemberClick(
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val member: ChatMember,
    private val context: Context,
    private val isLoadingMembers: MutableState<Boolean>,
    private val membersList: MutableState<List<ChatMember>>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch(
            block = removeMemberBlock(
                api,
                prefs,
                chat,
                member,
                context,
                coroutineScope,
                isLoadingMembers,
                membersList
            )
        )
    }
}
