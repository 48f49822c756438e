/*
 * Times one profile request for the stored user id, then logs the result and shows it in a toast.
 * A failure is logged and shown with the exception's message instead.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.DebugLogger
import com.example.data.LogType
import com.example.data.PreferencesManager

suspend fun pingServer(
    api: ApiService,
    prefs: PreferencesManager,
    context: Context,
    isTestingConnection: MutableState<Boolean>
) {
    try {
        val start = System.currentTimeMillis()
        val res = api.getProfile(prefs.userId)
        // Elapsed time covers only the getProfile call. For example, a start of 1000 ms and an end
        // of 1240 ms gives 240.
        val ping = System.currentTimeMillis() - start
        
        val msg = "Успешный пинг: ${ping}мс. Код авторизации: ${res.success}"
        DebugLogger.addLog(LogType.CLIENT, "DebugDiagnostics", msg)
        
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        
    } catch (e: Exception) {
        DebugLogger.logClientError("DebugDiagnostics", "Пинг провалился", e)
        Toast.makeText(context, "Ошибка подключения: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, after a caught Exception and after anything else thrown, so the
        // caller's testing flag is always reset.
        isTestingConnection.value = false
    }
}
