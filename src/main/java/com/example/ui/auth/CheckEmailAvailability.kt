/*
 * Asks the server whether an email is still free during registration and reports the outcome
 * through caller-owned Compose state. The server URL is saved to preferences before the request.
 * Success moves the register step to 3, while a refusal or an exception fills the error message.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState

import com.example.data.ApiClient
import com.example.data.PreferencesManager

suspend fun checkEmailAvailability(
    prefs: PreferencesManager,
    serverUrlState: MutableState<String>,
    emailState: MutableState<String>,
    registerStepState: MutableState<Int>,
    errorMessageState: MutableState<String>,
    isCheckingAvailabilityState: MutableState<Boolean>
) {
    try {
        prefs.setApiUrl(serverUrlState.value)
        val service = ApiClient.getService(serverUrlState.value)
        
        val response = service.checkAvailability(mapOf(
            "email" to emailState.value.trim()
        ))
        
        if (response.success) {
            registerStepState.value = 3
        } else {
            errorMessageState.value = response.message ?: "Эта почта уже зарегистрирована"
        }
    } catch (e: Exception) {
        errorMessageState.value = "Ошибка проверки почты: ${e.localizedMessage}"
    } finally {
        // Runs after success, refusal and exceptions alike, so the checking flag is always
        // cleared.
        isCheckingAvailabilityState.value = false
    }
}
