/*
 * Completes password recovery by sending the trimmed email, recovery code and new password as a
 * "confirm_reset" action to the server at serverUrl. It reports the result through the passed
 * Compose state: on success it leaves recovery mode for login mode, and otherwise it sets
 * errorMessage.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.ApiClient
import com.example.data.PreferencesManager

suspend fun confirmPasswordReset(
    prefs: PreferencesManager,
    serverUrl: MutableState<String>,
    email: MutableState<String>,
    recoveryCode: MutableState<String>,
    password: MutableState<String>,
    successMessage: MutableState<String>,
    isRecoveryMode: MutableState<Boolean>,
    isLoginMode: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {

    try {
        // The URL is saved before the request, so it persists even when the call fails.
        prefs.apiUrl = serverUrl.value
        val api = ApiClient.getService(serverUrl.value)
        val resp = api.resetPassword(
            mapOf(
                "action" to "confirm_reset",
                "email" to email.value.trim(),
                "code" to recoveryCode.value.trim(),
                "password" to password.value.trim()
            )
        )

        if (resp.success) {
            successMessage.value = "Пароль успешно сброшен! Теперь вы можете войти."
            isRecoveryMode.value = false
            isLoginMode.value = true
        } else {
            // Uses a fixed fallback text when the server rejects the reset without a message.
            errorMessage.value = resp.message ?: "Неверный код сброса"
        }
    } catch (e: Exception) {
        errorMessage.value = "Ошибка подключения: ${e.localizedMessage}"
    } finally {
        // Runs on every path, so the loading flag is cleared after success, rejection or
        // exception.
        isLoading.value = false
    }
}
