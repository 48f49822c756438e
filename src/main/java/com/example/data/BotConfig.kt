/*
 * Holds a bot's command map and call-owner settings, parsed from the config object of Bot.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every key has a default, so an empty object parses. callOwnerEnabled is an integer flag, not a
 * Boolean.
 */
@JsonClass(generateAdapter = true)
data class BotConfig(
    @Json(name = "commands") val commands: Map<String, String> = emptyMap(),
    @Json(name = "call_owner_enabled") val callOwnerEnabled: Int = 0,
    @Json(name = "call_owner_command") val callOwnerCommand: String = "",
    @Json(name = "call_owner_prompt") val callOwnerPrompt: String = "",
    @Json(name = "call_owner_success") val callOwnerSuccess: String = ""
)
