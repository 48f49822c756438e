/*
 * Packages everything removeMemberBlock needs into a no-argument function object, so a confirm
 * action can trigger a member removal. Every invoke starts a new coroutine in the stored scope, so
 * repeated calls run independent removals.
 */
package com.example.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveMemberConfirm(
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
        // The returned job is not kept, so only cancelling the scope itself can stop the removal.
        coroutineScope.launch(
            block = removeMemberBlock(
                api = api,
                prefs = prefs,
                chat = chat,
                member = member,
                context = context,
                coroutineScope = coroutineScope,
                isLoadingMembers = isLoadingMembers,
                membersList = membersList
            )
        )
    }
}
