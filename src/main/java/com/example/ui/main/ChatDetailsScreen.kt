/*
 * Shows a group's or channel's details and runs its actions as suspend helpers launched on the
 * shared MainState scope. Compose state here holds the member list, the edit fields, the invite
 * nick, the member being muted and the delete confirmation. The helpers receive those
 * MutableStates and write their results back, so the screen recomposes when a request ends. Role
 * checks decide what appears: a creator may edit, invite, name editors and delete; an editor may
 * edit and invite; anyone else gets a leave button where delete would be. The member list loads
 * once per chat id, and a mute choice is turned into an absolute end time before it is sent.
 */
package com.example.ui.main

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.getApiExceptionMessage
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One hour in milliseconds, 3 600 000, the unit the mute choices are built from; a week is 7 * 24
 * of these, 604 800 000.
 */
private const val HOUR_MS = 60L * 60 * 1000

// Mute choices: label and how long from now; null means with no end (sent as -1), 0 lifts the mute.
private val muteDurations: List<Pair<String, Long?>> = listOf(
    "1 час" to HOUR_MS,
    "1 день" to 24 * HOUR_MS,
    "1 неделя" to 7 * 24 * HOUR_MS,
    "навсегда" to null
)

/**
 * A group's or channel's details: avatar, title and settings, the members with the actions the
 * viewer's role allows, invite by nick, leave or delete.
 */
@Composable
fun ChatDetailsScreen(state: MainState, chat: Chat, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = state.scope
    val api = state.api
    val prefs = state.prefs
    // isLoadingMembers and membersList are handed to loadMembers, the member row actions and the
    // invite and mute helpers, so any of them can refresh the list shown below.
    val isLoadingMembers = remember { mutableStateOf(false) }
    val membersList = remember { mutableStateOf<List<ChatMember>>(emptyList()) }
    // Non-null while the mute dialog is open for that member; the dialog's cancel and dismiss set
    // it back to null, and muteMemberBlock receives it as well.
    val mutingMember = remember { mutableStateOf<ChatMember?>(null) }
    val inviteNick = remember { mutableStateOf("") }
    val isInviting = remember { mutableStateOf(false) }
    // Keyed on chat.id: typed edits survive recomposition of the same chat, but showing another
    // chat seeds the fields again from its stored title and description, with a null description
    // becoming "".
    val nameEdit = remember(chat.id) { mutableStateOf(chat.title) }
    val descEdit = remember(chat.id) { mutableStateOf(chat.description ?: "") }
    // The server sends these flags as numbers; only 1 reads as on, so 0, any other value or a
    // missing field shows the switch off.
    val isPrivate = remember(chat.id) { mutableStateOf(chat.isPrivate == 1) }
    val signaturesEnabled = remember(chat.id) { mutableStateOf(chat.signaturesEnabled == 1) }
    // Set before the save request is launched and handed to updateChatGroupAction; while it is
    // true the Save button stays disabled.
    val isUpdatingGroup = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    // Either the server's role or a creatorId equal to the signed-in user's id makes the viewer
    // creator, so a missing role still lets the real creator manage the chat.
    val isCreator = chat.myRole == "creator" || chat.creatorId == prefs.userId
    // canManage adds editors to the creator: editors can edit details and invite, but only
    // isCreator unlocks naming editors and deleting the chat.
    val canManage = isCreator || chat.myRole == "editor"
    // Shared by leave and delete: openChat(null) closes the chat that is no longer the user's,
    // then the list is reloaded. Remembered per state so the same lambda instance is passed on
    // each recomposition.
    val onLeftChat = remember(state) { { state.openChat(null); state.reloadChats() } }
    // Builds a ViewProfileAction from a setter of viewedProfileId and the member and invokes it at
    // once; remembered per state so every member row gets the same lambda.
    val onViewProfile = remember(state) { { m: ChatMember -> ViewProfileAction({ state.viewedProfileId.value = it }, m)() } }

    // Runs once per chat id: recomposition keeps the running load, while a different chat cancels
    // it and loads that chat's members instead.
    LaunchedEffect(chat.id) { loadMembers(scope, isLoadingMembers, api, prefs, chat, membersList) }

    // GetContent hands back null when the user leaves the picker without choosing, and then
    // nothing is uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // readImagePart returns null when the picked stream can't be opened; the launch
                // then ends quietly, with no toast.
                val part = readImagePart(context, uri, "avatar") ?: return@launch
                // The chat id travels as a text/plain form part next to the image part, after the
                // user id.
                val resp = api.uploadChatAvatar(prefs.userId, chat.id.toString().toRequestBody("text/plain".toMediaType()), part)
                Toast.makeText(context, if (resp.success) "Аватар чата обновлён" else resp.message ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
                // Only a successful upload reloads the chats; a failure just shows the server's
                // message, or a generic error when there is none.
                if (resp.success) state.reloadChats()
            } catch (e: Exception) {
                // Network and parsing exceptions end here, so a failed upload never propagates out
                // of the launched coroutine.
                Toast.makeText(context, "Ошибка: ${getApiExceptionMessage(e)}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("details_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Text(if (chat.type == "channel") "О канале" else "О группе", style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f))
            // The pencil only toggles showEdit; the form below checks canManage again, so a viewer
            // without rights never sees it.
            if (canManage) IconButton(onClick = { showEdit.value = !showEdit.value }, modifier = Modifier.testTag("details_edit_button")) {
                Icon(Icons.Filled.Edit, contentDescription = "Изменить")
            }
        }
        // The list always shows the header, then the member title, members and the leave or delete
        // button; the edit form and invite block are added only for managers.
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("details_list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.clickable(enabled = canManage) { avatarPicker.launch("image/*") }.testTag("chat_avatar")) {
                        Avatar(chat.title, chat.avatarUrl, size = 64)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(chat.title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        if (!chat.username.isNullOrBlank()) Text("@${chat.username}", color = MaterialTheme.colorScheme.secondary)
                        Text("Участников: ${chat.membersCount}", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                    }
                    // Gets true unless canSendPhotos is exactly 0.
                    PhotoPermissionIcon(chat.canSendPhotos != 0)
                }
                if (!chat.description.isNullOrBlank()) Text(chat.description, modifier = Modifier.padding(top = 8.dp))
            }
            // Shown only while both the rights and the toggle hold; hiding it keeps what was
            // typed, because the edit states live above the list.
            if (canManage && showEdit.value) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    HorizontalDivider()
                    OutlinedTextField(nameEdit.value, { nameEdit.value = it }, label = { Text("Название") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("details_title_field"))
                    OutlinedTextField(descEdit.value, { descEdit.value = it }, label = { Text("Описание") },
                        modifier = Modifier.fillMaxWidth().testTag("details_description_field"))
                    SwitchRow("Приватный", isPrivate.value, "details_private_switch") { isPrivate.value = it }
                    if (chat.type == "channel") SwitchRow("Подписи авторов", signaturesEnabled.value, "details_signatures_switch") { signaturesEnabled.value = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                isUpdatingGroup.value = true
                                scope.launch {
                                    updateChatGroupAction(api, prefs, chat, context, { showEdit.value = false; state.reloadChats() },
                                        nameEdit, descEdit, isPrivate, signaturesEnabled, isUpdatingGroup)
                                }
                            },
                            enabled = !isUpdatingGroup.value && nameEdit.value.isNotBlank(),
                            modifier = Modifier.testTag("details_save_button")
                        ) { Text("Сохранить") }
                        // Cancel only hides the form; the typed values stay until another chat is
                        // shown.
                        TextButton(onClick = { showEdit.value = false }) { Text("Отмена") }
                    }
                }
            }
            if (canManage) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    HorizontalDivider()
                    OutlinedTextField(inviteNick.value, { inviteNick.value = it }, label = { Text("Ник пользователя") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("invite_nick_field"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons need a non-blank nick and no request running.
                        val nickReady = !isInviting.value && inviteNick.value.isNotBlank()
                        // Both actions take the typed nick without its "@".
                        fun byNick(action: suspend () -> Unit) {
                            // The flag goes up first so both buttons disable for the whole
                            // request.
                            isInviting.value = true
                            // The cleaned nick is written back into the field before launching,
                            // and the actions receive the state itself, so they read the cleaned
                            // value: "  @anna " becomes "anna".
                            inviteNick.value = inviteNick.value.trim().removePrefix("@")
                            scope.launch { action() }
                        }
                        Button(
                            onClick = {
                                byNick { inviteMemberAction(api, prefs, chat, context, inviteNick, scope, isLoadingMembers, membersList, isInviting) }
                            },
                            enabled = nickReady,
                            modifier = Modifier.testTag("invite_button")
                        ) { Text("Пригласить") }
                        // The server lets only the creator name editors.
                        if (isCreator) OutlinedButton(
                            onClick = {
                                byNick { makeEditorAction(api, prefs, chat, context, inviteNick, scope, isLoadingMembers, membersList, isInviting) }
                            },
                            enabled = nickReady,
                            modifier = Modifier.testTag("make_editor_button")
                        ) { Text(if (chat.type == "channel") "Сделать редактором" else "Сделать модератором") }
                    }
                }
            }
            // "Loading members…" shows only while a load runs with nothing listed yet; a reload
            // over an existing list keeps the "Members" heading.
            item {
                HorizontalDivider()
                Text(
                    if (isLoadingMembers.value && membersList.value.isEmpty()) "Загрузка участников…" else "Участники",
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            // Called in the list builder rather than inside an item, with the states the
            // per-member actions need, including mutingMember to open the mute dialog.
            ChatMemberRow(membersList.value, onViewProfile, prefs, chat, scope, api, context, isLoadingMembers, membersList, mutingMember)
            item {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // The creator deletes only after the confirmation dialog below; anyone else leaves
                // at once, without a confirmation step.
                if (isCreator) {
                    Button(
                        onClick = { confirmDelete.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth().testTag("delete_chat_button")
                    ) { Text(if (chat.type == "channel") "Удалить канал" else "Удалить группу") }
                } else {
                    OutlinedButton(
                        onClick = { scope.launch(block = leaveChatBlock(api, prefs, chat, context, onLeftChat)) },
                        modifier = Modifier.fillMaxWidth().testTag("leave_chat_button")
                    ) { Text(if (chat.type == "channel") "Покинуть канал" else "Покинуть группу", color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    mutingMember.value?.let { target ->
        val muteUntil = target.muteUntil ?: 0L
        // -1 means muted with no end; any other value is an end time in epoch milliseconds, so a
        // muteUntil an hour ahead counts as muted and one an hour ago does not.
        val isCurrentlyMuted = muteUntil == -1L || muteUntil > System.currentTimeMillis()
        // The lift option, with its 0 duration, is offered only to a member who is currently
        // muted.
        val options = if (isCurrentlyMuted) muteDurations + ("Снять ограничение" to 0L) else muteDurations
        AlertDialog(
            onDismissRequest = { mutingMember.value = null },
            icon = { MuteIcon(isCurrentlyMuted)() },
            title = { Text("Ограничить ${target.displayName}") },
            text = {
                LazyColumn(Modifier.heightIn(max = 320.dp).testTag("mute_options")) {
                    items(
                        count = options.size,
                        key = DetailsKey({ (it as Pair<*, *>).first!! }, options),
                        contentType = DetailsContentType(DetailsDefaultContentType, options)
                    ) { index ->
                        val (label, duration) = options[index]
                        Text(
                            label,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // The chosen duration becomes an absolute end time: "1 день"
                                    // tapped at time T sends T + 86 400 000, "навсегда" sends -1
                                    // and the lift option sends 0.
                                    val until = when (duration) {
                                        null -> -1L
                                        0L -> 0L
                                        else -> System.currentTimeMillis() + duration
                                    }
                                    // The label goes along for the result message; the list states
                                    // let the block refresh the members after the mute.
                                    scope.launch(block = muteMemberBlock(api, prefs, chat, target, until, context, label,
                                        mutingMember, scope, isLoadingMembers, membersList))
                                }
                                .padding(vertical = 12.dp)
                                .testTag("mute_option_$index")
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { mutingMember.value = null }) { Text("Отмена") } }
        )
    }

    // The confirm button closes the dialog before launching the delete, so it can't be tapped
    // twice; onLeftChat runs once the chat is gone.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Удалить «${chat.title}»?") },
            text = { Text("Чат будет удалён для всех участников.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        scope.launch { deleteChatAction(api, prefs, chat, context, onLeftChat) }
                    },
                    modifier = Modifier.testTag("delete_chat_confirm")
                ) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") } }
        )
    }
}
