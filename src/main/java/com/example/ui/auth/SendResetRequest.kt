/*
 * Starts password recovery by posting a "request_reset" action with the trimmed email to the
 * server at serverUrl. The result goes into the passed Compose state: success sets a message and
 * moves recoveryStep to 2, while failures set errorMessage.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.ApiClient
import com.example.data.PreferencesManager

suspend fun sendResetRequest(
    prefs: PreferencesManager,
    serverUrl: MutableState<String>,
    email: MutableState<String>,
    successMessage: MutableState<String>,
    recoveryStep: MutableState<Int>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {

    try {
        prefs.apiUrl = serverUrl.value
        val api = ApiClient.getService(serverUrl.value)
        val resp = api.resetPassword(
            mapOf(
                "action" to "request_reset",
                "email" to email.value.trim()
            )
        )

        if (resp.success) {
            successMessage.value = "Код подтверждения отправлен на почту!"
            // The step advances only on success, so a rejected or failed request leaves
            // recoveryStep unchanged.
            recoveryStep.value = 2
        } else {
            errorMessage.value = resp.message ?: "Ошибка при запросе сброса"
        }
    } catch (e: Exception) {
        errorMessage.value = "Ошибка подключения: ${e.localizedMessage}"
    } finally {
        // Cleared in finally so loading ends on every outcome, including exceptions.
        isLoading.value = false
    }
}
