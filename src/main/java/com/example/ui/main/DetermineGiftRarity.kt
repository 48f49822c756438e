/*
 * Asks the server, through a zpAction call with action determine_gift_rarity, to set the rarity of
 * one gift. On success it stores the reply message or a default for a dialog, clears the selected
 * gift and reloads the profile via loadProfile with the passed scope and states. Failed replies
 * and exceptions are shown as short toasts.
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

internal suspend fun determineGiftRarity(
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
        val resp = api.zpAction(prefs.userId, mapOf("action" to "determine_gift_rarity", "gift_id" to gift.id))
        if (resp.success) {
            raritySuccessDialogMessage.value = resp.message ?: "Редкость успешно определена!"
            selectedProfileGift.value = null
            loadProfile(coroutineScope, api, prefs, isMaintenance, isBanned, userState, maintenanceMessage, banMessage)
        } else {
            Toast.makeText(context, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Исключение: ${e.apiExceptionMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on every exit path, including a thrown exception, so the loading flag is
        // cleared whichever branch ran; the function never sets it to true itself.
        giftActionLoading.value = false
    }
}
