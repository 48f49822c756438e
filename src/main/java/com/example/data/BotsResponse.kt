/*
 * Moshi-mapped reply holding a required success flag, an optional message, a bot list defaulting
 * to empty and an integer defaulting to 0.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BotsResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "message") val message: String? = null,
    @Json(name = "bots") val bots: List<Bot> = emptyList(),
    @Json(name = "bot_creation_banned") val botCreationBanned: Int = 0
)
