/*
 * Asks the server whether a username is still free, following the same flow as the email check. It
 * saves the server URL, sends the request, then sets register step 2 on success or an error
 * message otherwise.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState

import com.example.data.ApiClient
import com.example.data.PreferencesManager

suspend fun checkUsernameAvailability(
    prefs: PreferencesManager,
    finalUsername: String,
    serverUrlState: MutableState<String>,
    registerStepState: MutableState<Int>,
    errorMessageState: MutableState<String>,
    isCheckingAvailabilityState: MutableState<Boolean>
) {
    try {
        prefs.setApiUrl(serverUrlState.value)
        val service = ApiClient.getService(serverUrlState.value)
        
        // The username is sent exactly as passed in, with no trimming, unlike the email check.
        val response = service.checkAvailability(mapOf(
            "username" to finalUsername
        ))
        
        if (response.success) {
            registerStepState.value = 2
        } else {
            errorMessageState.value = response.message ?: "Этот никнейм уже занят"
        }
    } catch (e: Exception) {
        errorMessageState.value = "Ошибка проверки никнейма: ${e.localizedMessage}"
    } finally {
        // Cleared in finally so the flag resets on success, refusal and exceptions.
        isCheckingAvailabilityState.value = false
    }
}
