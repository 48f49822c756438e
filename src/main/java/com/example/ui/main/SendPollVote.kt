/*
 * Submits a poll vote for one message and copies the server's tallies and recorded choice into
 * Compose state.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Message
import com.example.data.PreferencesManager

internal suspend fun sendPollVote(
    api: ApiService,
    userId: Int,
    message: Message,
    idx: Int,
    context: Context,
    serverVotesState: MutableState<Map<String, Int>?>,
    votedIndexState: MutableState<Int?>,
) {
    try {
        val res = api.votePoll(
            userId,
            mapOf("message_id" to message.id, "option_index" to idx),
        )
        if (res.success == true) {
            // Null fields leave the existing state as it was instead of clearing it.
            res.pollVotes?.let { serverVotesState.value = it }
            res.myVote?.let { votedIndexState.value = it }
        }
    } catch (e: Exception) {
        // On any exception the message id and option index are saved locally, and the toast
        // reports the vote as counted offline.
        PreferencesManager(context).setPollVote(message.id, idx)
        Toast.makeText(context, "Голос учтен офлайн", Toast.LENGTH_SHORT).show()
    }
}
