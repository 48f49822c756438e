/*
 * Describes one bot record as Moshi reads it from JSON, mapping each snake_case key to a property
 * and parsing the nested config object through BotConfig.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Keys without defaults must be present or parsing fails. A missing key takes its default, but an
 * explicit JSON null gives null. isAi stays an integer flag.
 */
@JsonClass(generateAdapter = true)
data class Bot(
    @Json(name = "id") val id: Int,
    @Json(name = "owner_id") val ownerId: Int,
    @Json(name = "bot_user_id") val botUserId: Int,
    @Json(name = "default_response") val defaultResponse: String? = null,
    @Json(name = "bot_username") val botUsername: String,
    @Json(name = "bot_display_name") val botDisplayName: String,
    @Json(name = "bot_avatar_url") val botAvatarUrl: String? = null,
    @Json(name = "config") val config: BotConfig? = null,
    @Json(name = "is_ai") val isAi: Int? = 0,
    @Json(name = "ai_type") val aiType: String? = "built_in",
    @Json(name = "ai_custom_url") val aiCustomUrl: String? = "",
    @Json(name = "ai_custom_key") val aiCustomKey: String? = "",
    @Json(name = "ai_custom_model") val aiCustomModel: String? = "",
    @Json(name = "ai_system_instructions") val aiSystemInstructions: String? = "",
    @Json(name = "ai_token_limit") val aiTokenLimit: Int? = 25000,
    @Json(name = "ai_rate_limit") val aiRateLimit: Int? = 10
)
