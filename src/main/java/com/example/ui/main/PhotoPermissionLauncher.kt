/*
 * Wraps photoPermissionAction as a plain no-argument callback, so UI code can pass it to a click
 * handler. Each call launches a new coroutine in the captured scope, using the arguments fixed at
 * construction. isAllowed therefore keeps the value it had when the launcher was built.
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

class PhotoPermissionLauncher(
    private val coroutineScope: CoroutineScope,
    private val isAllowed: Boolean,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val member: ChatMember,
    private val context: Context,
    private val isLoadingMembers: MutableState<Boolean>,
    private val membersList: MutableState<List<ChatMember>>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            photoPermissionAction(isAllowed, api, prefs, chat, member, context, coroutineScope, isLoadingMembers, membersList)
        }
    }
}
