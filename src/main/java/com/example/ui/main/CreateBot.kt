/*
 * Sends a bot-creation request built from Compose form state to the API and reports the result
 * with toasts. Each field is read from its MutableState and trimmed, except aiType. isAi is sent
 * as 1 or 0, and unparsable limits fall back to defaults. On success onCreated runs. The finally
 * block always clears isCreating, whether the call succeeds, fails or throws.
 */
package com.example.ui.main

import android.widget.Toast

internal suspend fun createBot(
    api: com.example.data.ApiService,
    userId: Int,
    context: android.content.Context,
    onCreated: () -> Unit,
    botUsername: androidx.compose.runtime.MutableState<String>,
    botDisplayName: androidx.compose.runtime.MutableState<String>,
    isAi: androidx.compose.runtime.MutableState<Boolean>,
    aiType: androidx.compose.runtime.MutableState<String>,
    aiCustomUrl: androidx.compose.runtime.MutableState<String>,
    aiCustomKey: androidx.compose.runtime.MutableState<String>,
    aiCustomModel: androidx.compose.runtime.MutableState<String>,
    aiSystemInstructions: androidx.compose.runtime.MutableState<String>,
    aiTokenLimit: androidx.compose.runtime.MutableState<String>,
    aiRateLimit: androidx.compose.runtime.MutableState<String>,
    isCreating: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // Limit fields that do not parse as Int use defaults, so "25k" or a blank field sends
        // 25000 tokens and a rate of 10.
        val params = mapOf(
            "action" to "create",
            "username" to botUsername.value.trim(),
            "display_name" to botDisplayName.value.trim(),
            "is_ai" to if (isAi.value) 1 else 0,
            "ai_type" to aiType.value,
            "ai_custom_url" to aiCustomUrl.value.trim(),
            "ai_custom_key" to aiCustomKey.value.trim(),
            "ai_custom_model" to aiCustomModel.value.trim(),
            "ai_system_instructions" to aiSystemInstructions.value.trim(),
            "ai_token_limit" to (aiTokenLimit.value.toIntOrNull() ?: 25000),
            "ai_rate_limit" to (aiRateLimit.value.toIntOrNull() ?: 10)
        )
        val response = api.manageBot(userId, params)
        // The server's message is shown when present. Otherwise a fixed success or error text is
        // used.
        if (response.success) {
            Toast.makeText(context, response.message ?: "Бот успешно создан!", Toast.LENGTH_SHORT).show()
            onCreated()
        } else {
            Toast.makeText(context, response.message ?: "Ошибка создания", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение при создании: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
    } finally {
        // Running this in finally keeps the flag from staying true after an exception.
        isCreating.value = false
    }
}
