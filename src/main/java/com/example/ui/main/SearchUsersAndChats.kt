/*
 * Sends the query to the server and replaces both the user and chat result lists with the reply.
 * Failures show a toast.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.PreferencesManager
import com.example.data.User

suspend fun searchUsersAndChats(
    api: ApiService, prefs: PreferencesManager, cleanQuery: String, context: Context,
    searchUsersResult: MutableState<List<User>>,
    searchChatsResult: MutableState<List<Chat>>,
    isSearching: MutableState<Boolean>
) {
    // The finally block clears isSearching after success, a failed reply, or an exception.
    try {
        val res = api.search(prefs.userId, cleanQuery)
        if (res.success) {
            // On failure, the previous results are kept.
            searchUsersResult.value = res.users
            searchChatsResult.value = res.chats
        } else Toast.makeText(context, "Ошибка поиска", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка соединения", Toast.LENGTH_SHORT).show()
    } finally { isSearching.value = false }
}
