package com.example.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.PreferencesManager
import com.example.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Login, the e-mail or 2FA code, registration in four steps and password recovery in two. Every
 * request goes through the auth actions, which save the server URL typed here.
 */
@Composable
fun AuthScreen(prefs: PreferencesManager, onLogin: (User) -> Unit) {
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val serverUrl = remember { mutableStateOf(prefs.apiUrl) }
    val isLoginMode = remember { mutableStateOf(true) }
    val isRecoveryMode = remember { mutableStateOf(false) }
    val registerStep = remember { mutableStateOf(1) }
    val recoveryStep = remember { mutableStateOf(1) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val verificationCode = remember { mutableStateOf("") }
    val recoveryCode = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val successMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val isCheckingAvailability = remember { mutableStateOf(false) }
    val pendingVerificationUsername = remember { mutableStateOf<String?>(null) }
    val is2faMode = remember { mutableStateOf(false) }
    val verifiedUserAfterRegister = remember { mutableStateOf<User?>(null) }
    val finalUsername = username.value.trim().removePrefix("@")

    // Clears the previous outcome, raises the busy flag and runs one request.
    fun launchRequest(busy: MutableState<Boolean>, action: suspend () -> Unit) {
        errorMessage.value = ""
        successMessage.value = ""
        busy.value = true
        scope.launch { action() }
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Zenup", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        val verifiedUser = verifiedUserAfterRegister.value
        val title = when {
            verifiedUser != null && registerStep.value == 4 -> "Добро пожаловать!"
            pendingVerificationUsername.value != null -> if (is2faMode.value) "Код 2FA" else "Подтверждение почты"
            isRecoveryMode.value -> "Восстановление пароля"
            isLoginMode.value -> "Вход"
            else -> "Регистрация: шаг ${registerStep.value} из 4"
        }
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        if (successMessage.value.isNotEmpty()) Text(successMessage.value, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTag("auth_success"))
        if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("auth_error"))

        when {
            verifiedUser != null && registerStep.value == 4 -> {
                Text("Аккаунт @${verifiedUser.username} подтверждён, ${verifiedUser.displayName}.")
                Button(onClick = {
                    prefs.saveUser(verifiedUser)
                    onLogin(verifiedUser)
                }, modifier = Modifier.fillMaxWidth().testTag("enter_app_button")) { Text("Войти в приложение") }
            }
            pendingVerificationUsername.value != null -> {
                Text("Введите код из письма для @${pendingVerificationUsername.value}")
                AuthField(verificationCode, "Код", "code_field", KeyboardType.Number)
                Button(
                    onClick = {
                        launchRequest(isLoading) {
                            verifyUserCode(prefs, onLogin, serverUrl, pendingVerificationUsername, verificationCode, is2faMode,
                                successMessage, verifiedUserAfterRegister, registerStep, errorMessage, isLoading)
                        }
                    },
                    enabled = !isLoading.value && verificationCode.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().testTag("verify_button")
                ) { Text("Подтвердить") }
                TextButton(onClick = {
                    pendingVerificationUsername.value = null
                    verificationCode.value = ""
                }) { Text("Отмена") }
            }
            isRecoveryMode.value -> {
                AuthField(email, "Почта", "email_field", KeyboardType.Email)
                if (recoveryStep.value == 1) {
                    Button(
                        onClick = { launchRequest(isLoading) { sendResetRequest(prefs, serverUrl, email, successMessage, recoveryStep, errorMessage, isLoading) } },
                        enabled = !isLoading.value && email.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().testTag("send_reset_button")
                    ) { Text("Отправить код") }
                } else {
                    AuthField(recoveryCode, "Код из письма", "recovery_code_field", KeyboardType.Number)
                    AuthField(password, "Новый пароль", "password_field", KeyboardType.Password, isPassword = true)
                    Button(
                        onClick = {
                            launchRequest(isLoading) {
                                confirmPasswordReset(prefs, serverUrl, email, recoveryCode, password, successMessage,
                                    isRecoveryMode, isLoginMode, errorMessage, isLoading)
                            }
                        },
                        enabled = !isLoading.value && recoveryCode.value.isNotBlank() && password.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().testTag("confirm_reset_button")
                    ) { Text("Сменить пароль") }
                }
                TextButton(onClick = { isRecoveryMode.value = false; recoveryStep.value = 1 }) { Text("Назад ко входу") }
            }
            isLoginMode.value -> {
                AuthField(username, "Никнейм", "username_field")
                AuthField(password, "Пароль", "password_field", KeyboardType.Password, isPassword = true)
                Button(
                    onClick = {
                        launchRequest(isLoading) {
                            submitLogin(prefs, finalUsername, onLogin, serverUrl, password, successMessage,
                                pendingVerificationUsername, is2faMode, errorMessage, isLoading)
                        }
                    },
                    enabled = !isLoading.value && finalUsername.isNotEmpty() && password.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().testTag("login_button")
                ) { Text("Войти") }
                TextButton(onClick = { isLoginMode.value = false; registerStep.value = 1; errorMessage.value = "" }, modifier = Modifier.testTag("to_register")) { Text("Нет аккаунта? Регистрация") }
                TextButton(onClick = { isRecoveryMode.value = true; recoveryStep.value = 1; errorMessage.value = "" }, modifier = Modifier.testTag("to_recovery")) { Text("Забыли пароль?") }
            }
            else -> {
                when (registerStep.value) {
                    1 -> {
                        AuthField(username, "Никнейм", "username_field")
                        Button(
                            onClick = { launchRequest(isCheckingAvailability) { checkUsernameAvailability(prefs, finalUsername, serverUrl, registerStep, errorMessage, isCheckingAvailability) } },
                            enabled = !isCheckingAvailability.value && finalUsername.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth().testTag("next_button")
                        ) { Text("Далее") }
                    }
                    2 -> {
                        AuthField(email, "Почта", "email_field", KeyboardType.Email)
                        Button(
                            onClick = { launchRequest(isCheckingAvailability) { checkEmailAvailability(prefs, serverUrl, email, registerStep, errorMessage, isCheckingAvailability) } },
                            enabled = !isCheckingAvailability.value && email.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().testTag("next_button")
                        ) { Text("Далее") }
                    }
                    else -> {
                        AuthField(displayName, "Отображаемое имя", "display_name_field")
                        AuthField(password, "Пароль", "password_field", KeyboardType.Password, isPassword = true)
                        Button(
                            onClick = {
                                launchRequest(isLoading) {
                                    registerUser(prefs, finalUsername, serverUrl, password, displayName, email, successMessage,
                                        pendingVerificationUsername, is2faMode, verifiedUserAfterRegister, registerStep, errorMessage, isLoading)
                                }
                            },
                            enabled = !isLoading.value && password.value.isNotEmpty() && displayName.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().testTag("register_button")
                        ) { Text("Зарегистрироваться") }
                    }
                }
                if (registerStep.value > 1) TextButton(onClick = { registerStep.value -= 1 }) { Text("Назад") }
                TextButton(onClick = { isLoginMode.value = true; errorMessage.value = "" }, modifier = Modifier.testTag("to_login")) { Text("Уже есть аккаунт? Войти") }
            }
        }
        if (isLoading.value || isCheckingAvailability.value) CircularProgressIndicator()
        Spacer(Modifier.height(8.dp))
        if (pendingVerificationUsername.value == null && verifiedUser == null) {
            AuthField(serverUrl, "Адрес сервера", "server_url_field", KeyboardType.Uri)
        }
    }
}

@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
