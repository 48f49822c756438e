/*
 * Asks the server to sell one gift for the current user and reports the outcome with a toast.
 */
package com.example.ui.main

suspend fun giftSellAction(
    api: com.example.data.ApiService,
    prefs: com.example.data.PreferencesManager,
    giftId: Int,
    context: android.content.Context,
    onRefreshProfile: () -> Unit,
    localStatus: androidx.compose.runtime.MutableState<String>,
    loadingStatusChange: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The sell choice goes through a generic action endpoint, selected by the action string.
        val resp = api.zpAction(
            prefs.getUserId(),
            mapOf(
                "action" to "choose_gift_status",
                "gift_id" to giftId,
                "choice" to "sell"
            )
        )
        if (resp.success) {
            // Local status changes before the profile refresh callback runs, and only on success.
            localStatus.value = "sold"
            android.widget.Toast.makeText(context, resp.message ?: "Продано!", android.widget.Toast.LENGTH_SHORT).show()
            onRefreshProfile()
        } else {
            android.widget.Toast.makeText(context, resp.message ?: "Не удалось продать", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Ошибка: ${com.example.data.getApiExceptionMessage(e)}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure or exception, so the caller's loading flag is cleared in each
        // outcome.
        loadingStatusChange.value = false
    }
}
