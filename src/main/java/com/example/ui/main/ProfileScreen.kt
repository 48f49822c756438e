/*
 * Shows a user profile and the gift dialogs, all working on MainState. ProfileScreen picks the
 * editable own view or a read-only fetched view by comparing the id with prefs.userId. It adds a
 * back row only when a back callback is given. The editing holders are seeded from userState and
 * keyed on the user id. Saving and avatar upload run in the shared scope and reload the profile
 * afterwards. Gifts show in a horizontal row, and only own gifts open GiftDialog, whose buttons
 * share one loading flag. SendGiftDialog loads the catalog once per chat and sends through
 * SendGiftItemContent.
 */
package com.example.ui.main

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CatalogGift
import com.example.data.Chat
import com.example.data.Gift
import com.example.data.GiftStock
import com.example.data.User
import com.example.data.getApiExceptionMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The own profile (editable, with the avatar and own gifts) or another user's (read-only, with
 * "Написать").
 */
@Composable
fun ProfileScreen(state: MainState, userId: Int, onBack: (() -> Unit)?) {
    Column(Modifier.fillMaxSize()) {
        // A null onBack means the tab use, where the bottom bar handles navigation, so no header
        // row is drawn.
        if (onBack != null) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("profile_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
                Text("Профиль", style = MaterialTheme.typography.titleLarge)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The own id selects the editable view even when the profile is opened as a viewed
            // profile with a back arrow.
            if (userId == state.prefs.userId) OwnProfile(state) else OtherProfile(state, userId)
        }
    }
}

@Composable
private fun OwnProfile(state: MainState) {
    val context = LocalContext.current
    // Nothing renders until userState holds a user.
    val user = state.userState.value ?: return
    // The field holders are keyed on user.id. A reload that returns the same user keeps unsaved
    // edits in the fields; they re-seed only when the id changes.
    val displayName = remember(user.id) { mutableStateOf(user.displayName) }
    val nick = remember(user.id) { mutableStateOf(user.username) }
    val bio = remember(user.id) { mutableStateOf(user.bio ?: "") }
    val email = remember(user.id) { mutableStateOf(user.email ?: "") }
    // The server flags are integers, and only 1 counts as on.
    val twoFactor = remember(user.id) { mutableStateOf(user.twoFactorEnabled == 1) }
    val hideGifts = remember(user.id) { mutableStateOf(user.hideGifts == 1) }
    val avatarUrl = remember(user.id) { mutableStateOf(user.avatarUrl ?: "") }
    // A single flag disables both the avatar tap and the save button while either request runs.
    val updatingInfo = remember { mutableStateOf(false) }

    // GetContent yields null when the picker is cancelled. In that case nothing changes and the
    // flag is never raised.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        updatingInfo.value = true
        // Decoding runs on IO. A stream that cannot be opened or decoded gives null, either
        // through the null-safe call or through the catch.
        state.scope.launch(Dispatchers.IO) {
            val bmp = try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            if (bmp == null) {
                // The toast and the flag reset run on Main as a child of the IO coroutine.
                launch(Dispatchers.Main) {
                    updatingInfo.value = false
                    Toast.makeText(context, "Не удалось открыть изображение", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // cropAvatar gets the decoded bitmap. The cropped file goes up as the "avatar"
            // multipart field with type image/jpeg. Dismissing the crop only clears the flag.
            cropAvatar(bmp, context, state.scope, onCropped = { cropped ->
                val file = java.io.File(cropped.path!!)
                val part = MultipartBody.Part.createFormData("avatar", file.name, file.asRequestBody("image/jpeg".toMediaType()))
                state.scope.launch {
                    // uploadAvatar is given avatarUrl and the flag. The profile reload runs only
                    // after it returns, so the header reflects the server afterwards.
                    uploadAvatar(state.api, state.prefs, part, context, avatarUrl, updatingInfo)
                    state.reloadProfile()
                }
            }, onDismiss = { updatingInfo.value = false })
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled while updatingInfo is set, so a second pick cannot start during an upload.
        Box(Modifier.clickable(enabled = !updatingInfo.value) { picker.launch("image/*") }.testTag("profile_avatar")) {
            Avatar(user.displayName, avatarUrl.value, size = 80)
        }
        Spacer(Modifier.width(16.dp))
        Column {
            Text(user.displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text("@${user.username}", color = MaterialTheme.colorScheme.secondary)
            // A missing balance shows 0.00. "%.2f" formats with the default locale, so the decimal
            // separator can be a comma.
            Text("Баланс: ${"%.2f".format(user.zenPoints ?: 0f)} zP", fontSize = 13.sp, modifier = Modifier.testTag("profile_balance"))
        }
    }
    OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("Имя") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("profile_name_field"))
    OutlinedTextField(nick.value, { nick.value = it }, label = { Text("@username") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("profile_username_field"))
    OutlinedTextField(bio.value, { bio.value = it }, label = { Text("О себе") },
        modifier = Modifier.fillMaxWidth().testTag("profile_bio_field"))
    OutlinedTextField(email.value, { email.value = it }, label = { Text("E-mail") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("profile_email_field"))
    SwitchRow("Двухфакторная аутентификация", twoFactor.value, "profile_2fa_switch") { twoFactor.value = it }
    SwitchRow("Скрыть подарки", hideGifts.value, "profile_hide_gifts_switch") { hideGifts.value = it }
    // Enabled only when nothing is running and neither the name nor the username is blank. Before
    // sending, the username is trimmed and then loses one leading @, so " @ivan " becomes "ivan".
    // The remaining fields are passed as holders.
    Button(
        onClick = {
            updatingInfo.value = true
            state.scope.launch {
                saveProfile(state.api, state.prefs, nick.value.trim().removePrefix("@"), context, displayName, bio, avatarUrl,
                    email, twoFactor, hideGifts, updatingInfo)
                state.reloadProfile()
            }
        },
        enabled = !updatingInfo.value && displayName.value.isNotBlank() && nick.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth().testTag("profile_save_button")
    ) { Text("Сохранить") }
    GiftsSection(state, user, isOwn = true)
}

@Composable
private fun OtherProfile(state: MainState, userId: Int) {
    val context = LocalContext.current
    // Keyed on userId, so opening another profile clears the previous user and error before its
    // fetch.
    val user = remember(userId) { mutableStateOf<User?>(null) }
    val error = remember(userId) { mutableStateOf("") }
    LaunchedEffect(userId) {
        try {
            // The first argument is the viewer's own id. A success without a user, or a failure,
            // fills error instead, with "Профиль не найден" when the server gives no message.
            val resp = state.api.getProfile(state.prefs.userId, userId)
            if (resp.success && resp.user != null) user.value = resp.user else error.value = resp.message ?: "Профиль не найден"
        } catch (e: Exception) {
            error.value = getApiExceptionMessage(e)
        }
    }
    val shown = user.value
    // Without a user, the screen shows the error once one is set and a spinner until then. The
    // return skips the rest.
    if (shown == null) {
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("profile_error"))
        else CircularProgressIndicator()
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(shown.displayName, shown.avatarUrl, size = 80)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(shown.displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text("@${shown.username}", color = MaterialTheme.colorScheme.secondary)
            if (!shown.lastSeen.isNullOrBlank()) Text("Был(а) в сети: ${shown.lastSeen}", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
        }
    }
    if (!shown.bio.isNullOrBlank()) Text(shown.bio)
    Button(
        onClick = {
            state.scope.launch {
                // createDirectChat is handed the chat list, active chat and tab holders. Clearing
                // viewedProfileId afterwards drops the profile layer, so MainScreen shows the
                // conversation if one is now active, and the tabs otherwise.
                createDirectChat(state.api, state.prefs, userId, context, state.chatsList, state.activeChat, state.activeChatId, state.currentTab)
                state.viewedProfileId.value = null
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("profile_write_button")
    ) { Text("Написать") }
    GiftsSection(state, shown, isOwn = false)
}

/**
 * The gifts row; a tap on an own gift opens its dialog (rarity, reroll, keep or sell).
 */
@Composable
private fun GiftsSection(state: MainState, user: User, isOwn: Boolean) {
    // A null gift list is treated as empty.
    val gifts = user.gifts ?: emptyList()
    val selectedGift = remember { mutableStateOf<Gift?>(null) }
    // Both holders live in this section, outside the dialog, so a rarity or keep message can
    // outlast GiftDialog.
    val raritySuccessDialogMessage = remember { mutableStateOf<String?>(null) }
    Text("Подарки", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    when {
        // The hidden check applies only to other users and comes first. The owner sees their own
        // gifts whatever hideGifts says.
        !isOwn && user.hideGifts == 1 -> Text("Пользователь скрыл подарки", color = MaterialTheme.colorScheme.outline)
        gifts.isEmpty() -> Text("Подарков пока нет", color = MaterialTheme.colorScheme.outline)
        else -> {
            // Content, keys and content types come from helpers over the same list. Keys are gift
            // ids, so rows keep their identity when the list reloads.
            val itemContent = GiftsItemContent(gifts)
            LazyRow(Modifier.testTag("gifts_row"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = gifts.size,
                    key = GiftsKey({ (it as Gift).id }, gifts),
                    contentType = GiftsContentType(GiftsDefaultContentType, gifts)
                ) { index ->
                    Box(Modifier.clickable(enabled = isOwn) { selectedGift.value = gifts[index] }.testTag("gift_${gifts[index].id}")) {
                        itemContent.invoke(this@items, index)
                    }
                }
            }
        }
    }
    // The dialog shows while a gift is selected, and closing it clears the selection.
    selectedGift.value?.let { GiftDialog(state, it, selectedGift, raritySuccessDialogMessage) }
    // This dialog shows the message holder passed to the rarity and keep actions. Dismissing it or
    // pressing OK clears the holder.
    raritySuccessDialogMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { raritySuccessDialogMessage.value = null },
            title = { Text("Подарок") },
            text = { Text(message, modifier = Modifier.testTag("rarity_message")) },
            confirmButton = { TextButton(onClick = { raritySuccessDialogMessage.value = null }) { Text("OK") } }
        )
    }
}

@Composable
private fun GiftDialog(state: MainState, gift: Gift, selectedGift: MutableState<Gift?>, raritySuccessDialogMessage: MutableState<String?>) {
    val context = LocalContext.current
    // Both holders are keyed on gift.id, so selecting another gift resets loading and status.
    val giftActionLoading = remember(gift.id) { mutableStateOf(false) }
    val localStatus = remember(gift.id) { mutableStateOf("") }
    val api = state.api
    val prefs = state.prefs
    val busy = giftActionLoading.value
    // A "sold" status draws nothing and clears the selection. The write happens in an effect, not
    // directly during composition.
    if (localStatus.value == "sold") {
        LaunchedEffect(gift.id) { selectedGift.value = null }
        return
    }
    // One lambda serves both rarity paths: false runs determineGiftRarity, true runs
    // rerollGiftRarity, with the same arguments. It raises the shared flag first, which disables
    // every action button.
    val rarityAction: (Boolean) -> Unit = { reroll ->
        giftActionLoading.value = true
        state.scope.launch {
            if (reroll) rerollGiftRarity(api, prefs, gift, context, raritySuccessDialogMessage, selectedGift, state.scope,
                state.isMaintenance, state.isBanned, state.userState, state.maintenanceMessage, state.banMessage, giftActionLoading)
            else determineGiftRarity(api, prefs, gift, context, raritySuccessDialogMessage, selectedGift, state.scope,
                state.isMaintenance, state.isBanned, state.userState, state.maintenanceMessage, state.banMessage, giftActionLoading)
        }
    }
    AlertDialog(
        onDismissRequest = { selectedGift.value = null },
        title = { Text(gift.giftName) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The border colour follows the rarity and is grey while none is set.
                Card(border = BorderStroke(2.dp, getRarityColor(gift.rarity)), shape = RoundedCornerShape(12.dp)) { GiftCardContent(gift) }
                Text("Цена: ${"%.2f".format(gift.giftPrice)} zP", fontSize = 13.sp)
                // A null reroll count counts as 0, and the line shows only above zero.
                if ((gift.rerollCount ?: 0) > 0) Text("Перебросов: ${gift.rerollCount}", fontSize = 12.sp)
                if (localStatus.value == "kept") Text("Подарок оставлен", color = MaterialTheme.colorScheme.primary)
                // An unrated gift offers determine and a rated one offers reroll; both never show
                // at once.
                if (gift.rarity == null) {
                    Button(onClick = { rarityAction(false) }, enabled = !busy, modifier = Modifier.testTag("gift_determine_button")) {
                        Text("Определить редкость")
                    }
                } else {
                    OutlinedButton(onClick = { rarityAction(true) }, enabled = !busy, modifier = Modifier.testTag("gift_reroll_button")) {
                        Text("Перебросить редкость")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            giftActionLoading.value = true
                            state.scope.launch {
                                // Keep is disabled once localStatus reads "kept". chooseGiftKeep
                                // is given the status, the message holder and the flag.
                                chooseGiftKeep(api, prefs, gift.id, state::reloadProfile, context, localStatus, raritySuccessDialogMessage, giftActionLoading)
                            }
                        },
                        enabled = !busy && localStatus.value != "kept",
                        modifier = Modifier.testTag("gift_keep_button")
                    ) { Text("Оставить") }
                    OutlinedButton(
                        onClick = {
                            giftActionLoading.value = true
                            state.scope.launch {
                                // giftSellAction gets localStatus. A "sold" value there makes the
                                // dialog close itself on the next composition.
                                giftSellAction(api, prefs, gift.id, context, state::reloadProfile, localStatus, giftActionLoading)
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.testTag("gift_sell_button")
                    ) { Text("Продать") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { selectedGift.value = null }) { Text("Закрыть") } }
    )
}

/**
 * The catalog of gifts to send to the other member of a direct chat; a tap sends one.
 */
@Composable
fun SendGiftDialog(state: MainState, chat: Chat, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val catalog = remember { mutableStateOf<List<CatalogGift>>(emptyList()) }
    val giftStocks = remember { mutableStateOf<Map<String, GiftStock>>(emptyMap()) }
    // The three counters are copied straight from the matching response fields, next to the
    // per-code stock map.
    val ghostLeft = remember { mutableStateOf<Int?>(null) }
    val beachLeft = remember { mutableStateOf<Int?>(null) }
    val starfallLeft = remember { mutableStateOf<Int?>(null) }
    // Starts as the chat itself and is keyed on chat.id.
    val selectedMember = remember(chat.id) { mutableStateOf<Chat?>(chat) }
    val isSendingGift = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf("") }
    // Seeded from the cached user, then replaced by the catalog response's zenPoints when that is
    // present.
    val balance = remember { mutableStateOf(state.userState.value?.zenPoints) }
    // Runs once per chat id. The finally block stops the spinner whether the request succeeds,
    // fails or throws.
    LaunchedEffect(chat.id) {
        try {
            val resp = state.api.zpAction(state.prefs.userId, mapOf("action" to "gifts_catalog"))
            if (resp.success) {
                catalog.value = resp.giftsCatalog ?: emptyList()
                giftStocks.value = resp.stocks ?: emptyMap()
                ghostLeft.value = resp.ghostLeft
                beachLeft.value = resp.beachLeft
                starfallLeft.value = resp.starfallLeft
                resp.zenPoints?.let { balance.value = it }
            } else {
                loadError.value = resp.message ?: "Не удалось загрузить подарки"
            }
        } catch (e: Exception) {
            loadError.value = getApiExceptionMessage(e)
        } finally {
            isLoading.value = false
        }
    }
    val list = catalog.value
    // onGiftSent closes the dialog and then reloads the profile. The remaining arguments are the
    // selection, sending flag and stock holders.
    val itemContent = SendGiftItemContent(list, state.scope, state.api, state.prefs, chat, context,
        onGiftSent = { onDismiss(); state.reloadProfile() }, selectedMember, isSendingGift, giftStocks, ghostLeft, beachLeft, starfallLeft)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Подарок для ${chat.opponent?.displayName ?: chat.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                balance.value?.let { Text("Ваш баланс: ${"%.2f".format(it)} zP", fontSize = 13.sp) }
                if (isLoading.value) CircularProgressIndicator()
                if (loadError.value.isNotEmpty()) Text(loadError.value, color = MaterialTheme.colorScheme.error)
                // Capped at 360 dp so the catalog scrolls inside the dialog. Items are keyed by
                // giftCode.
                LazyColumn(Modifier.heightIn(max = 360.dp).testTag("gift_catalog"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = list.size,
                        key = SendGiftItemsKey({ (it as CatalogGift).giftCode }, list),
                        contentType = SendGiftItemsContentType(SendGiftItemsNullContentType, list)
                    ) { itemContent.invoke(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } }
    )
}

/**
 * Keys are lowercase; the lookup below lowercases the rarity first.
 */
private val rarityNames = mapOf("common" to "Обычный", "rare" to "Редкий", "epic" to "Эпический", "legendary" to "Легендарный")

@Composable
fun GiftCardContent(gift: Gift) {
    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(gift.giftEmoji, fontSize = 32.sp)
        Text(gift.giftName, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
        // "Epic" maps to "Эпический", and an unknown value such as "mythic" shows as is.
        val rarity = gift.rarity
        Text(
            if (rarity == null) "Редкость не определена" else rarityNames[rarity.lowercase()] ?: rarity,
            fontSize = 10.sp, color = getRarityColor(rarity), textAlign = TextAlign.Center
        )
        // The display name is preferred over the username. No line is drawn when both are null.
        val sender = gift.senderDisplayName ?: gift.senderUsername
        if (sender != null) Text("от $sender", fontSize = 10.sp, color = MaterialTheme.colorScheme.outline, maxLines = 1)
    }
}

/**
 * Case-insensitive; null or unknown rarities get grey.
 */
fun getRarityColor(rarity: String?): Color = when (rarity?.lowercase()) {
    "common" -> Color(0xFF66BB6A)
    "rare" -> Color(0xFF42A5F5)
    "epic" -> Color(0xFFAB47BC)
    "legendary" -> Color(0xFFFFB300)
    else -> Color(0xFF9E9E9E)
}
