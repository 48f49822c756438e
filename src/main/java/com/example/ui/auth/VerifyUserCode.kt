/*
 * Sends the verification code for the pending username and routes a successful reply by is2faMode.
 * In 2FA mode it saves the user and calls onAuthSuccess. Otherwise it continues registration by
 * publishing the user, moving to step 4 and clearing the pending username. Any failure sets
 * errorMessage, and isLoading is reset on every path.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.ApiClient
import com.example.data.PreferencesManager
import com.example.data.User
import com.example.data.getApiExceptionMessage

suspend fun verifyUserCode(
    prefs: PreferencesManager,
    onAuthSuccess: (User) -> Unit,
    serverUrl: MutableState<String>,
    pendingVerificationUsername: MutableState<String?>,
    verificationCodeValue: MutableState<String>,
    is2faMode: MutableState<Boolean>,
    successMessage: MutableState<String>,
    verifiedUserAfterRegister: MutableState<User?>,
    registerStep: MutableState<Int>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        prefs.apiUrl = serverUrl.value
        val service = ApiClient.getService(serverUrl.value)
        val response = service.verifyCode(
            mapOf(
                "username" to pendingVerificationUsername.value!!,
                "code" to verificationCodeValue.value.trim()
            )
        )
        
        val user = response.user
        if (response.success && user != null) {
            if (is2faMode.value) {
                successMessage.value = "Вход выполнен!"
                // The user is saved before onAuthSuccess runs, so the callback already sees the
                // saved user.
                prefs.saveUser(user)
                onAuthSuccess(user)
            } else {
                verifiedUserAfterRegister.value = user
                registerStep.value = 4
                pendingVerificationUsername.value = null
            }
        } else {
            errorMessage.value = response.message ?: "Неверный код подтверждения"
        }
    } catch (e: Exception) {
        // Connection and HTTP failures are formatted through getApiExceptionMessage.
        errorMessage.value = "Ошибка: ${e.getApiExceptionMessage()}"
    } finally {
        isLoading.value = false
    }
}
