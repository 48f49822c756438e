/*
 * Sends the whole editable profile to the update endpoint for the stored user id, built from
 * Compose state holders plus the given nickname. A successful reply that carries a user is saved
 * to preferences. Failures and exceptions show a long toast, and the busy flag is reset in every
 * case.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.PreferencesManager
import com.example.data.getApiExceptionMessage

internal suspend fun saveProfile(
    api: ApiService,
    prefs: PreferencesManager,
    finalNick: String,
    context: Context,
    displayNameState: MutableState<String>,
    bioState: MutableState<String>,
    avatarUrlState: MutableState<String>,
    emailState: MutableState<String>,
    twoFactorEnabledState: MutableState<Boolean>,
    hideGiftsState: MutableState<Boolean>,
    updatingInfoState: MutableState<Boolean>
) {
    // Each save sends all seven keys with their current values, not only the edited ones.
    try {
        // Boolean flags are sent to the server as "1"/"0"
        val fields = mapOf(
            "display_name" to displayNameState.value,
            "username" to finalNick,
            "bio" to bioState.value,
            "avatar_url" to avatarUrlState.value,
            "email" to emailState.value,
            "two_factor_enabled" to if (twoFactorEnabledState.value) "1" else "0",
            "hide_gifts" to if (hideGiftsState.value) "1" else "0"
        )

        val resp = api.updateProfile(
            prefs.getUserId(),
            fields
        )

        // Unlike the avatar upload, success here writes the returned user only to preferences and
        // updates no state holder.
        if (resp.success && resp.user != null) {
            prefs.saveUser(resp.user)
            Toast.makeText(
                context,
                "Профиль успешно обновлен!",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                context,
                resp.message ?: "Ошибка обновления",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        // getApiExceptionMessage supplies the shown text instead of localizedMessage.
        Toast.makeText(
            context,
            "Ошибка: ${e.getApiExceptionMessage()}",
            Toast.LENGTH_LONG
        ).show()
    } finally {
        // The flag is reset after success, server error or exception alike.
        updatingInfoState.value = false
    }
}
