/*
 * Models a reply with a required success flag and a chat list defaulting to empty.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatsResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "chats") val chats: List<Chat> = emptyList(),
)
