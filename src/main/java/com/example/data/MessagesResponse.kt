/*
 * Holds one message-list result: a required success flag, messages defaulting to empty and an
 * optional max_read_id.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessagesResponse(
    @Json(name = "success")      val success: Boolean,
    @Json(name = "messages")     val messages: List<Message> = emptyList(),
    @Json(name = "max_read_id")  val maxReadId: Int? = null
)
