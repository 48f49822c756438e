/*
 * Sends a "keep" choice for one gift to the server and reflects the result in Compose state,
 * showing a toast on failure.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.PreferencesManager
import com.example.data.getApiExceptionMessage

internal suspend fun chooseGiftKeep(
    api: ApiService,
    prefs: PreferencesManager,
    giftId: Int,
    onRefreshProfile: () -> Unit,
    context: Context,
    localStatus: MutableState<String>,
    localRaritySuccessDialogMessage: MutableState<String?>,
    loadingStatusChange: MutableState<Boolean>,
) {
    try {
        val res = api.zpAction(
            prefs.userId,
            mapOf(
                "action" to "choose_gift_status",
                "gift_id" to giftId,
                "choice" to "keep",
            ),
        )
        // A null success counts as failure, so it falls through to the toast.
        if (res.success == true) {
            localStatus.value = "kept"
            localRaritySuccessDialogMessage.value = res.message
            // Called only after the local state is set.
            onRefreshProfile()
        } else {
            Toast.makeText(context, res.message ?: "Не удалось сохранить", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: " + getApiExceptionMessage(e), Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, so the loading flag is cleared even after an exception.
        loadingStatusChange.value = false
    }
}
