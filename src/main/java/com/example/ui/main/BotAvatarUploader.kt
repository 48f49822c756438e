/*
 * Uploads a bot's avatar image through ApiService as multipart data, adding the bot's user id as a
 * text/plain part, and reports the result with a toast. The shared botAvatarUrl state changes only
 * on an accepted upload, while uploadingAvatar is reset to false in every case, including
 * exceptions.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Bot
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadBotAvatar(bot: Bot, api: ApiService, userId: Int, part: MultipartBody.Part, context: Context, botAvatarUrl: MutableState<String>, uploadingAvatar: MutableState<Boolean>) {
    try {
        val botUserIdBody = bot.botUserId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val res = api.uploadBotAvatar(userId, botUserIdBody, part)
        // A success flag with a null or blank URL still counts as failure and shows the server
        // message or a default text.
        if (res.success && !res.avatarUrl.isNullOrBlank()) {
            botAvatarUrl.value = res.avatarUrl
            Toast.makeText(context, "Аватар бота успешно загружен!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, res.message ?: "Ошибка загрузки аватара", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) { 
        Toast.makeText(context, "Исключение при загрузке: ${e.localizedMessage}", Toast.LENGTH_SHORT).show() 
    } finally { 
        uploadingAvatar.value = false 
    }
}
