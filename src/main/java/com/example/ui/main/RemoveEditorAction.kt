package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.PreferencesManager

import kotlinx.coroutines.CoroutineScope

/**
 * Targets an existing member by username. The success toast and the reload happen only when the
 * server reports success; a failed request shows its error.
 */
suspend fun removeEditorAction(
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    member: ChatMember,
    context: Context,
    scope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>
) {
    try {
        val res = api.manageMember(
            prefs.userId,
            mapOf(
                "chat_id" to chat.id,
                "username" to member.username,
                "action" to "remove_editor"
            )
        )
        // A refusal shows no message, unlike makeEditorAction and photoPermissionAction.
        if (res.success) {
            Toast.makeText(context, "Исключен из списка редакторов", Toast.LENGTH_SHORT).show()
            loadMembers(scope, isLoadingMembers, api, prefs, chat, membersList)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Сбой: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
