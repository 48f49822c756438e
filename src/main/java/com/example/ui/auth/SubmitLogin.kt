/*
 * Logs a user in and maps every outcome onto caller-owned Compose state. A successful response
 * either switches to 2FA mode for the username or saves the returned user and passes it to
 * onAuthSuccess. For HTTP errors, the JSON body is inspected to detect an unverified email or to
 * take the server's message. Any other exception becomes a connection error, and the loading flag
 * is cleared last.
 */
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
        prefs.setApiUrl(serverUrlState.value)
        val service = ApiClient.getService(serverUrlState.value)
        
        val response = service.login(mapOf(
            "username" to finalUsername,
            "password" to passwordState.value
        ))
        
        // Checked before the user branch, so a success that demands 2FA never saves a user, even
        // if one is present.
        if (response.success && response.twoFactorRequired == true) {
            successMessageState.value = "Секретный код 2FA отправлен вам на почту!"
            pendingVerificationUsernameState.value = finalUsername
            is2faModeState.value = true
        } else if (response.success && response.user != null) {
            prefs.saveUser(response.user)
            onAuthSuccess(response.user)
        } else {
            // Reached when success is false, or when success is true but neither 2FA nor a user
            // was returned.
            errorMessageState.value = response.message ?: "Неверный никнейм или пароль"
        }
    } catch (e: HttpException) {
        // The error body is read once into a string and reused for both the message lookup and the
        // verification check.
        val errBodyStr = e.response()?.errorBody()?.string()
        val serverMsg = if (errBodyStr != null) {
            try {
                // An empty message becomes null and falls back to the HTTP status text. A body
                // that is not JSON also yields null.
                JSONObject(errBodyStr).optString("message").takeIf { it.isNotEmpty() }
            } catch (ex: Exception) {
                null
            }
        } else null

        // Account email not verified yet: remember which user must enter the code
        if (errBodyStr != null && (errBodyStr.contains("\"verification_required\":true") || errBodyStr.contains("\"verification_required\": true"))) {
            // Takes the first username string in the body, so "username": "ann" gives ann. Without
            // a match, the username that was typed is kept.
            val usernameMatch = Regex("\"username\"\\s*:\\s*\"([^\"]+)\"").find(errBodyStr)
            val username = usernameMatch?.groupValues?.get(1) ?: finalUsername
            pendingVerificationUsernameState.value = username
            // Set to false so this case differs from the 2FA branch, which sets it to true with
            // the same pending username.
            is2faModeState.value = false
            errorMessageState.value = "Почта не подтверждена. Код отправлен вам повторно на почту."
        } else {
            errorMessageState.value = serverMsg ?: "Ошибка сервера: ${e.message()}"
        }
    } catch (e: Exception) {
        errorMessageState.value = "Ошибка подключения: ${e.localizedMessage ?: "Неизвестная ошибка"}"
    } finally {
        isLoadingState.value = false
    }
}
