package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.DebugLogger
import com.example.data.PreferencesManager
import com.example.data.User
import com.example.data.ZpActionResponse
import com.example.data.getApiExceptionMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

// The server answers 503 while in maintenance and 403 to a banned account; both bodies carry
// the message to show instead of the screen. Returns false for any other failure.
private fun applyBlockedState(
    e: Exception,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>
): Boolean = when ((e as? HttpException)?.code()) {
    503 -> { maintenanceMessage.value = getApiExceptionMessage(e); isMaintenance.value = true; true }
    403 -> { banMessage.value = getApiExceptionMessage(e); isBanned.value = true; true }
    else -> false
}

/**
 * Reloads the chat list sorted pinned first, then newest last message, then higher id, and
 * refreshes the open chat from it.
 */
fun loadChats(
    scope: CoroutineScope,
    api: ApiService,
    prefs: PreferencesManager,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    chatsList: MutableState<List<Chat>>,
    activeChatId: MutableState<Int?>,
    activeChat: MutableState<Chat?>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>
) {
    scope.launch {
        try {
            val response = api.getChats(prefs.userId)
            if (response.success) {
                isMaintenance.value = false
                isBanned.value = false
                chatsList.value = response.chats.sortedWith(
                    ChatIdComparator(ChatLastMessageTimeComparator(PinnedDescendingComparator()))
                )
                val openId = activeChatId.value
                response.chats.find { it.id == openId }?.let { activeChat.value = it }
            }
        } catch (e: Exception) {
            if (!applyBlockedState(e, isMaintenance, isBanned, maintenanceMessage, banMessage)) {
                DebugLogger.logClientError("Chats", "Не удалось загрузить чаты", e)
            }
        }
    }
}

fun loadMembers(
    scope: CoroutineScope,
    isLoadingMembers: MutableState<Boolean>,
    api: ApiService,
    prefs: PreferencesManager,
    chat: Chat,
    membersList: MutableState<List<ChatMember>>
) {
    scope.launch {
        isLoadingMembers.value = true
        try {
            val response = api.getMembers(prefs.userId, chat.id)
            if (response.success) membersList.value = response.members
        } catch (e: Exception) {
            DebugLogger.logClientError("Members", "Не удалось загрузить участников", e)
        } finally {
            isLoadingMembers.value = false
        }
    }
}

/**
 * Reloads the signed-in user's own profile into userState and the stored session.
 */
fun loadProfile(
    scope: CoroutineScope,
    api: ApiService,
    prefs: PreferencesManager,
    isMaintenance: MutableState<Boolean>,
    isBanned: MutableState<Boolean>,
    userState: MutableState<User?>,
    maintenanceMessage: MutableState<String>,
    banMessage: MutableState<String>
) {
    scope.launch {
        try {
            val userId = prefs.userId
            val response = api.getProfile(userId)
            // A sign-out while the request was out leaves the session cleared, not saved again.
            if (response.success && response.user != null && prefs.userId == userId) {
                prefs.saveUser(response.user)
                userState.value = response.user
            }
        } catch (e: Exception) {
            if (!applyBlockedState(e, isMaintenance, isBanned, maintenanceMessage, banMessage)) {
                DebugLogger.logClientError("Profile", "Не удалось загрузить профиль", e)
            }
        }
    }
}

fun loadGamesStatus(
    scope: CoroutineScope,
    isGamesLoading: MutableState<Boolean>,
    api: ApiService,
    prefs: PreferencesManager,
    localBalance: MutableState<Float>,
    wheelCooldownSec: MutableState<Int>,
    evenOddAttemptsLeft: MutableState<Int>,
    evenOddCooldownSec: MutableState<Int>,
    fastMathQuestionsLeft: MutableState<Int>,
    fastMathCooldownSec: MutableState<Int>
) {
    scope.launch {
        isGamesLoading.value = true
        try {
            val response = api.zpAction(prefs.userId, mapOf("action" to "games_status"))
            if (response.success) {
                response.zenPoints?.let { localBalance.value = it }
                wheelCooldownSec.value = response.wheelCooldown ?: 0
                response.evenOddLeft?.let { evenOddAttemptsLeft.value = it }
                evenOddCooldownSec.value = response.evenOddCooldown ?: 0
                response.fastMathLeft?.let { fastMathQuestionsLeft.value = it }
                fastMathCooldownSec.value = response.fastMathCooldown ?: 0
            }
        } catch (e: Exception) {
            DebugLogger.logClientError("Games", "Не удалось загрузить статус игр", e)
        } finally {
            isGamesLoading.value = false
        }
    }
}

/**
 * Sends a catalog gift to the other member of a direct chat; a refusal or a failed request is the
 * Result's failure.
 */
suspend fun ApiService.sendGift(prefs: PreferencesManager, chat: Chat, giftCode: String): Result<ZpActionResponse> =
    try {
        val response = zpAction(prefs.userId, mapOf("action" to "send_gift", "chat_id" to chat.id, "gift_code" to giftCode))
        if (response.success) Result.success(response)
        else Result.failure(IllegalStateException(response.message ?: "Не удалось отправить подарок"))
    } catch (e: Exception) {
        Result.failure(IllegalStateException(getApiExceptionMessage(e), e))
    }
