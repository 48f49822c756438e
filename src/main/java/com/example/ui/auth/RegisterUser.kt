/*
 * Registers an account on the server typed into the form and turns the reply into Compose state
 * changes. It stores the server URL in preferences, calls the register endpoint, and then takes
 * one of three paths: it records the username for code verification, hands the new user to step 4,
 * or sets an error message. It clears isLoading but never sets it.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.ApiClient
import com.example.data.PreferencesManager
import com.example.data.User

suspend fun registerUser(
    prefs: PreferencesManager,
    finalUsername: String,
    serverUrl: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    email: MutableState<String>,
    successMessage: MutableState<String>,
    pendingVerificationUsername: MutableState<String?>,
    is2faMode: MutableState<Boolean>,
    verifiedUserAfterRegister: MutableState<User?>,
    registerStep: MutableState<Int>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        // The URL is saved before the request, so it stays saved even if the call then fails.
        prefs.apiUrl = serverUrl.value
        val service = ApiClient.getService(serverUrl.value)
        val response = service.register(
            mapOf(
                "username" to finalUsername,
                "password" to password.value,
                "display_name" to displayName.value,
                "email" to email.value.trim()
            )
        )
        
        val user = response.user
        // The verification case is tested first, so a successful reply that asks for verification
        // goes to code entry even when it also carries a user. Setting is2faMode to false marks
        // the pending code as part of registration.
        if (response.success && response.verificationRequired == true) {
            successMessage.value = "Письмо с кодом верификации отправлено на ${email.value}!"
            pendingVerificationUsername.value = finalUsername
            is2faMode.value = false
        } else if (response.success && user != null) {
            verifiedUserAfterRegister.value = user
            registerStep.value = 4
        } else {
            // If the server sends no message, a fixed registration error text is shown instead.
            errorMessage.value = response.message ?: "Ошибка при регистрации"
        }
    } catch (e: Exception) {
        // Network and parsing failures end up here instead of propagating to the caller.
        errorMessage.value = "Ошибка подключения: ${e.localizedMessage}"
    } finally {
        isLoading.value = false
    }
}
