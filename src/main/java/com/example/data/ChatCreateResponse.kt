/*
 * Reply to a chat-creation request: a required success flag, plus an optional chat id and message
 * that default to null.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatCreateResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "chat_id") val chatId: Int? = null,
    @Json(name = "message") val message: String? = null
)
