package com.example.ui.auth

import androidx.compose.runtime.MutableState

import com.example.data.ApiClient
import com.example.data.PreferencesManager
import com.example.data.User

import org.json.JSONObject

import retrofit2.HttpException

internal suspend fun submitLogin(
    prefs: PreferencesManager,
    finalUsername: String,
    onAuthSuccess: (User) -> Unit,
    serverUrlState: MutableState<String>,
    passwordState: MutableState<String>,
    successMessageState: MutableState<String>,
    pendingVerificationUsernameState: MutableState<String?>,
    is2faModeState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        // The URL is stored before the request, so it stays saved even when login fails.
        prefs.setApiUrl(getServerUrl(serverUrlState))
        val service = ApiClient.getService(getServerUrl(serverUrlState))
        
        val response = service.login(mapOf(
            "username" to finalUsername,
            "password" to getPassword(passwordState)
        ))
        
        // The 2FA check comes first, so a successful response that still needs a code never saves
        // the user or calls onAuthSuccess.
        if (response.success && response.twoFactorRequired == true) {
            setSuccessMessage(successMessageState, "Секретный код 2FA отправлен вам на почту!")
            setPendingVerificationUsername(pendingVerificationUsernameState, finalUsername)
            set2faMode(is2faModeState, true)
        } else if (response.success && response.user != null) {
            prefs.saveUser(response.user)
            onAuthSuccess(response.user)
        } else {
            setErrorMessage(errorMessageState, response.message ?: "Неверный никнейм или пароль")
        }
    } catch (e: HttpException) {
        val errBodyStr = e.response()?.errorBody()?.string()
        val serverMsg = if (errBodyStr != null) {
            try {
                // A blank or unparsable message yields null, which falls back to the generic text
                // with the HTTP status message.
                JSONObject(errBodyStr).optString("message").takeIf { it.isNotEmpty() }
            } catch (ex: Exception) {
                null
            }
        } else null

        // Account email not verified yet: remember which user must enter the code
        if (errBodyStr != null && (errBodyStr.contains("\"verification_required\":true") || errBodyStr.contains("\"verification_required\": true"))) {
            // Takes the first "username" string in the error body. Without one, the name typed
            // here is used.
            val usernameMatch = Regex("\"username\"\\s*:\\s*\"([^\"]+)\"").find(errBodyStr)
            val username = usernameMatch?.groupValues?.get(1) ?: finalUsername
            setPendingVerificationUsername(pendingVerificationUsernameState, username)
            // The code entered next is for email verification, so 2FA mode is switched off.
            set2faMode(is2faModeState, false)
            setErrorMessage(errorMessageState, "Почта не подтверждена. Код отправлен вам повторно на почту.")
        } else {
            setErrorMessage(errorMessageState, serverMsg ?: "Ошибка сервера: ${e.message()}")
        }
    } catch (e: Exception) {
        setErrorMessage(errorMessageState, "Ошибка подключения: ${e.localizedMessage ?: "Неизвестная ошибка"}")
    } finally {
        // Runs on every path, so the loading flag is always cleared.
        setLoading(isLoadingState, false)
    }
}
