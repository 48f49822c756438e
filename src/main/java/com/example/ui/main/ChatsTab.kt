/*
 * Shows the chat list tab: a search field over people and public chats, the user's own chats with
 * pin and delete-for-me menus, and a floating button that opens the create dialog. The chat rows
 * come from state.chatsList, while search results live in this composable's own state and show
 * above the chats only while the query is non-blank. Row actions are lambdas remembered per state
 * and context; they launch request helpers on state.scope and hand them the shared MainState
 * fields those helpers update. Avatar, the round picture-or-initial used by every screen here, and
 * ChatListItem, one chat row with its menu, are also defined here.
 */
package com.example.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.Chat
import com.example.data.User
import kotlinx.coroutines.launch

/**
 * The chat list with search over users and public chats, and the dialog that creates a group or
 * a channel.
 */
@Composable
fun ChatsTab(state: MainState) {
    val context = LocalContext.current
    val query = remember { mutableStateOf("") }
    // Raised before the search is launched and handed to searchUsersAndChats; the search button
    // stays disabled while it is true.
    val isSearching = remember { mutableStateOf(false) }
    // The results of the last search are kept after the query is edited, so typing shows the old
    // results until the next search replaces them.
    val searchUsersResult = remember { mutableStateOf<List<User>>(emptyList()) }
    val searchChatsResult = remember { mutableStateOf<List<Chat>>(emptyList()) }
    val showCreate = remember { mutableStateOf(false) }
    // Read on every recomposition, so a reload of state.chatsList redraws the list.
    val chats = state.chatsList.value
    val prefs = state.prefs

    // Remembered per state so ChatsItemContent gets the same lambda instance on each
    // recomposition.
    val onChatSelected = remember(state) { { chat: Chat -> state.openChat(chat) } }
    // The lambda ends in Unit so its type is (Chat) -> Unit; otherwise it would return the Job
    // from launch.
    val onPinToggle = remember(state, context) {
        { chat: Chat ->
            state.scope.launch {
                // The helper takes the MainState fields it updates, such as the chat list, the
                // active chat and the maintenance and ban flags with their messages.
                pinChatRequest(chat, state.api, prefs, context, state.scope, state.isMaintenance, state.isBanned,
                    state.chatsList, state.activeChatId, state.activeChat, state.maintenanceMessage, state.banMessage)
            }
            Unit
        }
    }
    val onDeleteForMe = remember(state, context) {
        { chat: Chat ->
            state.scope.launch {
                // The arguments come in a different order than pinChatRequest's: activeChatId and
                // activeChat come before scope.
                deleteChatRequest(chat, state.api, prefs, context, state.activeChatId, state.activeChat, state.scope,
                    state.isMaintenance, state.isBanned, state.chatsList, state.maintenanceMessage, state.banMessage)
            }
            Unit
        }
    }
    val onUserSelect = remember(state, context) {
        { user: User ->
            state.scope.launch {
                // Gets currentTab too, alongside the chat list and the active chat states.
                openDirectChat(state.api, prefs, user, context, state.chatsList, state.activeChat, state.activeChatId, state.currentTab)
            }
            Unit
        }
    }
    // Indexes into the same chats list that the items call below counts, so each index maps to one
    // chat.
    val itemContent = ChatsItemContent(chats, onChatSelected, onPinToggle, onDeleteForMe)
    // A blank query hides the search sections and shows the empty-list text when there are no
    // chats.
    val searching = query.value.isNotBlank()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = { Text("Поиск людей и чатов") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("search_field")
                )
                IconButton(
                    onClick = {
                        isSearching.value = true
                        state.scope.launch {
                            // The query is trimmed before "@" is removed, so " @bob " is sent as
                            // "bob".
                            searchUsersAndChats(state.api, prefs, query.value.trim().removePrefix("@"), context,
                                searchUsersResult, searchChatsResult, isSearching)
                        }
                    },
                    enabled = searching && !isSearching.value,
                    modifier = Modifier.testTag("search_button")
                ) { Icon(Icons.Filled.Search, contentDescription = "Найти") }
            }
            // The bottom padding keeps the last row clear of the create button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                if (searching) {
                    // Users first, then found chats, then a divider; these items have no keys, so
                    // they are identified by position.
                    items(searchUsersResult.value.size) { index ->
                        val user = searchUsersResult.value[index]
                        SearchRow(
                            title = user.displayName,
                            subtitle = "@${user.username}",
                            avatarUrl = user.avatarUrl,
                            tag = "search_user_${user.id}",
                            onClick = remember(onUserSelect, user) { SelectUserAction(onUserSelect, user) }
                        )
                    }
                    items(searchChatsResult.value.size) { index ->
                        val found = searchChatsResult.value[index]
                        // A chat counts as joined when the server says isMember true or reports
                        // any role for the user.
                        val joined = found.isMember == true || found.myRole != null
                        // For example, an unjoined channel with 12 members reads "Канал · 12 уч. ·
                        // нажмите, чтобы вступить".
                        SearchRow(
                            title = found.title,
                            subtitle = "${if (found.type == "channel") "Канал" else "Группа"} · ${found.membersCount} уч." +
                                if (joined) " · вы участник" else " · нажмите, чтобы вступить",
                            avatarUrl = found.avatarUrl,
                            tag = "search_chat_${found.id}",
                            onClick = {
                                if (joined) state.openChat(chats.find { it.id == found.id } ?: found)
                                else state.scope.launch {
                                    // Joining gets searchChatsResult and the shared MainState
                                    // fields, so it can update both the search results and the
                                    // chat list.
                                    joinChat(state.api, prefs, found, context, searchChatsResult, state.scope, state.isMaintenance,
                                        state.isBanned, state.chatsList, state.activeChatId, state.activeChat,
                                        state.maintenanceMessage, state.banMessage)
                                }
                            }
                        )
                    }
                    item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
                }
                // Keys are chat ids, so a row keeps its state, such as an open menu, when the
                // chats reorder after a pin.
                items(
                    count = chats.size,
                    key = ChatsKey({ (it as Chat).id }, chats),
                    contentType = ChatsContentType(ChatsDefaultContentType, chats)
                ) { index -> itemContent.invoke(this, index) }
                // The empty text shows only outside search, so empty search results don't claim
                // there are no chats.
                if (chats.isEmpty() && !searching) {
                    item { Text("Чатов пока нет", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline) }
                }
            }
        }
        FloatingActionButton(
            onClick = { showCreate.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).testTag("create_chat_button")
        ) { Icon(Icons.Filled.Add, contentDescription = "Создать чат") }
    }
    // The dialog is composed only while shown, so its remembered fields start empty each time it
    // opens.
    if (showCreate.value) CreateChatDialog(state, onDismiss = { showCreate.value = false })
}

@Composable
private fun SearchRow(title: String, subtitle: String, avatarUrl: String?, tag: String, onClick: () -> Unit) {
    // The whole row is clickable; the tag carries the user or chat id for tests.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(title, avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

@Composable
private fun CreateChatDialog(state: MainState, onDismiss: () -> Unit) {
    val isChannel = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val nick = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Cleared before each attempt and handed to the request, which can fill it; the text below
    // shows only while it is non-empty.
    val errorMsg = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isChannel.value) "Новый канал" else "Новая группа") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !isChannel.value, onClick = { isChannel.value = false }, label = { Text("Группа") })
                    // The two chips both drive isChannel, so exactly one of them is selected.
                    FilterChip(selected = isChannel.value, onClick = { isChannel.value = true }, label = { Text("Канал") }, modifier = Modifier.testTag("create_channel_chip"))
                }
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.testTag("create_title_field"))
                // The nick may be typed with or without "@"; the prefix is stripped after trimming
                // before it is sent.
                OutlinedTextField(nick.value, { nick.value = it }, label = { Text("@username") }, singleLine = true, modifier = Modifier.testTag("create_username_field"))
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Описание") }, modifier = Modifier.testTag("create_description_field"))
                if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("create_error"))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    errorMsg.value = ""
                    isLoading.value = true
                    state.scope.launch {
                        // On success onCreated closes the dialog and reloads the chats; isLoading
                        // goes to the request, which can lower it again.
                        createChatDialogRequest(state.api, state.prefs.userId, nick.value.trim().removePrefix("@"),
                            onCreated = { onDismiss(); state.reloadChats() }, isChannel, title, description, errorMsg, isLoading)
                    }
                },
                enabled = !isLoading.value && title.value.isNotBlank() && nick.value.isNotBlank(),
                modifier = Modifier.testTag("create_confirm_button")
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

/**
 * A round avatar: the picture when there is one, else the first letter of the name.
 */
@Composable
fun Avatar(name: String, avatarUrl: String?, size: Int = 44) {
    // The initial is drawn first and the image over it, so the letter stays visible until a
    // picture covers it; an empty name leaves the circle blank.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
        if (!avatarUrl.isNullOrBlank()) AsyncImage(model = avatarUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}

/**
 * One chat row: tapping selects the chat, and the menu offers pin or unpin and delete-for-me, each
 * closing the menu before it runs its action.
 */
@Composable
fun ChatListItem(chat: Chat, onSelect: () -> Unit, onPinToggle: () -> Unit, onDeleteForMe: () -> Unit) {
    val menuOpen = remember { mutableStateOf(false) }
    // A null isPinned counts as unpinned; only 1 counts as pinned.
    val pinned = (chat.isPinned ?: 0) == 1
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 16.dp, vertical = 10.dp).testTag("chat_row_${chat.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The opponent's picture stands in when the chat has none of its own, as in direct chats.
        Avatar(chat.title, chat.avatarUrl ?: chat.opponent?.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(chat.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (pinned) Icon(Icons.Filled.PushPin, contentDescription = "Закреплён", modifier = Modifier.padding(start = 4.dp).size(14.dp), tint = MaterialTheme.colorScheme.primary)
            }
            val last = chat.lastMessage
            // The sender prefix shows only outside direct chats and when a sender name is present,
            // e.g. "Anna: hi"; no last message shows "Нет сообщений".
            val preview = if (last == null) "Нет сообщений" else {
                val sender = chat.lastMessageSender
                (if (chat.type != "direct" && !sender.isNullOrBlank()) "$sender: " else "") + messagePreview(last)
            }
            Text(preview, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // "yyyy-MM-dd HH:mm:ss" shows as HH:mm.
        Text(chat.lastMessageTime?.substringAfter(' ')?.take(5) ?: "", fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
        Box {
            IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.testTag("chat_menu_${chat.id}")) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Действия")
            }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                DropdownMenuItem(text = { Text(if (pinned) "Открепить" else "Закрепить") }, onClick = { menuOpen.value = false; onPinToggle() })
                DropdownMenuItem(text = { Text("Удалить у себя") }, onClick = { menuOpen.value = false; onDeleteForMe() })
            }
        }
    }
}
