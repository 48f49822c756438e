/*
 * Holds a poll vote reply: a success flag, optional message, vote counts per key, and the user's
 * chosen vote.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PollVoteResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "poll_votes") val pollVotes: Map<String, Int>? = null,
    @Json(name = "my_vote") val myVote: Int? = null
)
