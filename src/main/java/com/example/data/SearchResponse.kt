/*
 * Search result holding a success flag and the matched users and chats; each list defaults to
 * empty.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearchResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "users") val users: List<User> = emptyList(),
    @Json(name = "chats") val chats: List<Chat> = emptyList()
)
