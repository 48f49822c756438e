/*
 * Sends a reroll_gift_rarity zpAction for one gift and follows the same flow as
 * determineGiftRarity. On success the reply message or a default goes to the dialog state, the
 * selected gift is cleared and the profile is reloaded. Otherwise a short toast shows the server
 * message or the exception text.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.Gift
import com.example.data.PreferencesManager
import com.example.data.User
import com.example.data.apiExceptionMessage

import kotlinx.coroutines.CoroutineScope

internal suspend fun rerollGiftRarity(
    api: ApiService,
    prefs: PreferencesManager,
    gift: Gift,
    context: Context,
    raritySuccessDialogMessage: MutableState<String?>,
    selectedProfileGift: MutableState<Gift?>,
    coroutineScope: CoroutineScope,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    userState: MutableState<User?>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>,
    giftActionLoading: MutableState<Boolean>
) {
    try {
        val resp = api.zpAction(prefs.userId, mapOf("action" to "reroll_gift_rarity", "gift_id" to gift.id))
        if (resp.success) {
            raritySuccessDialogMessage.value = resp.message ?: "Редкость успешно изменена!"
            selectedProfileGift.value = null
            loadProfile(coroutineScope, api, prefs, isMaintenance, isBanned, userState, maintenanceMessage, banMessage)
        } else {
            Toast.makeText(context, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение: ${e.apiExceptionMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // Reset in finally, so the loading flag drops even after an exception or a failed
        // response.
        giftActionLoading.value = false
    }
}
