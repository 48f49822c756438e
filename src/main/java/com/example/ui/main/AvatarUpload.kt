/*
 * Uploads a multipart avatar for the stored user id. A successful reply that carries a user is
 * saved to preferences and updates the avatar URL state. Every outcome ends in a toast, and the
 * busy flag is cleared last.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.PreferencesManager

import okhttp3.MultipartBody

internal suspend fun uploadAvatar(
    api: ApiService,
    prefs: PreferencesManager,
    part: MultipartBody.Part,
    context: Context,
    avatarUrlState: MutableState<String>,
    updatingInfoState: MutableState<Boolean>
) {
    try {
        val resp = api.uploadAvatar(
            prefs.getUserId(),
            part
        )

        // Both checks must pass: a success flag without a user is handled as a failure and shows
        // the server message or a default text.
        if (resp.success && resp.user != null) {
            prefs.saveUser(resp.user)
            // A null avatarUrl becomes an empty string because the state holds a non-null String.
            avatarUrlState.value = resp.user.avatarUrl ?: ""
            Toast.makeText(
                context,
                "Аватар успешно загружен!",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                context,
                resp.message ?: "Ошибка загрузки",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Исключение при загрузке: ${e.localizedMessage}",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // The finally block resets the flag whether the upload succeeded, failed or threw.
        updatingInfoState.value = false
    }
}
