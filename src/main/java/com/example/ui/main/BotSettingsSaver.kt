/*
 * Sends an update action for a bot's settings to ApiService.manageBot, building the request body
 * from the current values of the Compose state fields plus the given BotConfig, and reports the
 * outcome with a toast. onSaved runs only when the server reports success; isSaving is reset to
 * false in all cases, including thrown exceptions.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Bot
import com.example.data.BotConfig

internal suspend fun saveBotSettings(api: ApiService, userId: Int, bot: Bot, config: BotConfig, context: Context, onSaved: () -> Unit, defaultResponse: MutableState<String>, aiType: MutableState<String>, aiCustomUrl: MutableState<String>, aiCustomKey: MutableState<String>, aiCustomModel: MutableState<String>, aiSystemInstructions: MutableState<String>, aiTokenLimit: MutableState<String>, aiRateLimit: MutableState<String>, isSaving: MutableState<Boolean>) {
    try {
        // Limit fields are sent as numbers: text that doesn't parse, such as an empty field or
        // "10k", falls back to 25000 tokens and a rate limit of 10, while "500" is sent as 500.
        val res = api.manageBot(userId, mapOf(
            "action" to "update",
            "bot_user_id" to bot.botUserId,
            "default_response" to defaultResponse.value,
            "config" to config,
            "ai_type" to aiType.value,
            "ai_custom_url" to aiCustomUrl.value,
            "ai_custom_key" to aiCustomKey.value,
            "ai_custom_model" to aiCustomModel.value,
            "ai_system_instructions" to aiSystemInstructions.value,
            "ai_token_limit" to (aiTokenLimit.value.toIntOrNull() ?: 25000),
            "ai_rate_limit" to (aiRateLimit.value.toIntOrNull() ?: 10)
        ))
        if (res.success) {
            Toast.makeText(context, "Настройки сохранены!", Toast.LENGTH_SHORT).show()
            onSaved()
        } else {
            Toast.makeText(context, res.message ?: "Ошибка сохранения", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) { 
        Toast.makeText(context, "Исключение при сохранении: ${e.localizedMessage}", Toast.LENGTH_SHORT).show() 
    } finally { 
        isSaving.value = false 
    }
}
