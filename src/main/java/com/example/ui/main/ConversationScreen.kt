/*
 * Shows one open chat and keeps it current. ConversationScreen wraps Conversation in key(chat.id),
 * so switching chats drops every remembered state. Conversation loads the history once, then one
 * LaunchedEffect runs two loops: one prepends older pages whenever the list reaches its top, the
 * other fetches new messages every 3 s while the list sits at the bottom. Both keep messagesList
 * sorted with MessageIdComparator, and lastFetchedId tracks the newest id loaded.
 * ActiveChatTracker.currentChatId names this chat while it is on screen and the app is resumed,
 * and smaller composables draw the bubbles, mentions, polls, the composer and the dialogs from
 * this state.
 */
package com.example.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.data.ActiveChatTracker
import com.example.data.ApiClient
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.DebugLogger
import com.example.data.Message
import com.example.data.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One open chat: its messages (polled every 3 s), the pinned bar, the composer with photos and
 * replies, and the dialogs for forwarding, mentions and full-size photos.
 */
@Composable
fun ConversationScreen(state: MainState, chat: Chat, onBack: () -> Unit, onOpenDetails: () -> Unit) {
    // Everything below belongs to one chat; opening another chat starts afresh.
    key(chat.id) { Conversation(state, chat, onBack, onOpenDetails) }
}

@Composable
private fun Conversation(state: MainState, chat: Chat, onBack: () -> Unit, onOpenDetails: () -> Unit) {
    val context = LocalContext.current
    val prefs = state.prefs
    val api = state.api
    // Toasts and list updates after a request need the main thread, as in MainScreen.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val listState = rememberLazyListState()
    val messagesList = remember { mutableStateOf<List<Message>>(emptyList()) }
    // The newest loaded message id; it stays 0 until the first load returns something.
    val lastFetchedId = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val isSending = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // Set from a bubble's reply action; onSend clears it when it sends, and the composer's close
    // button clears it without sending.
    val replyingTo = remember { mutableStateOf<Message?>(null) }
    val messageToForward = remember { mutableStateOf<Message?>(null) }
    // Non-null opens the full-size photo dialog; tapping the photo clears it.
    val activePhotoUrl = remember { mutableStateOf<String?>(null) }
    val inputText = remember { mutableStateOf("") }
    val showGift = remember { mutableStateOf(false) }
    val mentionName = remember { mutableStateOf("") }
    // Null hides the mention dialog; Loading shows a spinner until lookUpMention returns the final
    // state.
    val mentionState = remember { mutableStateOf<MentionState?>(null) }
    // A missing isMember counts as a member, so only an explicit false shows the join button;
    // re-keyed when the chat's flag changes.
    val isMember = remember(chat.isMember) { mutableStateOf(chat.isMember != false) }
    val isActionLoading = remember { mutableStateOf(false) }

    val isChannel = chat.type == "channel"
    val canManage = chat.myRole == "creator" || chat.myRole == "editor"
    // Groups and direct chats take posts from anyone, channels only from the creator and editors.
    val canPost = !isChannel || canManage

    DisposableEffect(Unit) {
        // Set when this chat enters composition; the returned ActiveChatDisposable runs when it
        // leaves.
        ActiveChatTracker.currentChatId = chat.id
        ActiveChatDisposable()
    }
    // While the app is in the background the chat is not on screen, so pushes for it may show.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME restores the chat id after the app comes back, since ON_PAUSE cleared it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) ActiveChatTracker.currentChatId = chat.id
            if (event == Lifecycle.Event.ON_PAUSE) ActiveChatTracker.currentChatId = null
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed through LifecycleObserverDisposable when the screen leaves or
        // the owner changes.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit inside key(chat.id), so this runs once per opened chat and is cancelled when
    // the chat closes.
    LaunchedEffect(Unit) {
        try {
            val res = api.getMessages(prefs.userId, chat.id)
            if (res.success) {
                messagesList.value = res.messages.sortedWith(MessageIdComparator())
                // The list is sorted, so the last element holds the newest id: ids 5, 9, 12 give
                // 12, and an empty list gives 0.
                lastFetchedId.value = messagesList.value.lastOrNull()?.id ?: 0
            }
        } catch (e: Exception) {
            // A failed first load is only logged; the list stays empty and the spinner still stops
            // below.
            DebugLogger.logClientError("Conversation", "Не удалось загрузить сообщения", e)
        }
        isLoading.value = false
        scrollToLatestAfterDelay(listState, messagesList)
        // At the top of the list the messages before the oldest loaded one are put in front, the
        // reader's place kept, until none come back.
        launch {
            while (true) {
                // Suspends until the list can't scroll back and holds messages; first { it }
                // returns at once when that is already true.
                snapshotFlow { !listState.canScrollBackward && messagesList.value.isNotEmpty() }.first { it }
                val oldest = messagesList.value.first().id
                // A failed request waits 3 s and retries: continue goes back to the wait, which
                // passes again at once while the list stays at its top.
                val older = try { api.getMessages(prefs.userId, chat.id, beforeId = oldest) } catch (e: Exception) { delay(3000); continue }
                // A failed response or an empty page ends paging for good, so a finished history
                // is not asked for again.
                if (!older.success || older.messages.isEmpty()) break
                // The list keeps its first visible message by key, so the reader stays where they were.
                messagesList.value = (older.messages + messagesList.value).distinctBy { it.id }.sortedWith(MessageIdComparator())
            }
        }
        while (true) {
            // New messages are polled every 3 s for as long as the chat is open.
            delay(3000)
            // fetchAndScrollToLatest always ends at the bottom, so it waits while the user reads
            // older messages higher up.
            if (!listState.canScrollForward) {
                // Gets lastFetchedId so it can ask only for messages newer than the last one it
                // saw and then move that mark forward.
                fetchAndScrollToLatest(api, prefs, chat, listState, lastFetchedId, messagesList)
            }
        }
    }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Raised before reading so the photo button shows progress at once; every path below
            // either lowers it or passes it on.
            isUploading.value = true
            scope.launch {
                // runCatching turns a read exception into null, so an unreadable file and an
                // unopenable stream both end in the toast.
                val part = runCatching { readImagePart(context, uri, "photo") }.getOrNull()
                if (part == null) {
                    Toast.makeText(context, "Не удалось прочитать фото", Toast.LENGTH_SHORT).show()
                    isUploading.value = false
                } else {
                    // From here uploadAndSendPhoto owns isUploading and the reply state for the
                    // photo message.
                    uploadAndSendPhoto(api, prefs, part, chat, listState, context, replyingTo, lastFetchedId, messagesList, isUploading)
                }
            }
        }
    }
    val onMentionClick: (String) -> Unit = { name ->
        mentionName.value = name
        mentionState.value = MentionState.Loading
        scope.launch { mentionState.value = lookUpMention(api, prefs.userId, name) }
    }
    val onSend = {
        val text = inputText.value.trim()
        val reply = replyingTo.value
        inputText.value = ""
        isSending.value = true
        scope.launch {
            if (reply == null) {
                SendMessageAction(chat, text, null, api, prefs, listState, context, lastFetchedId, messagesList, isSending)()
            } else {
                replyingTo.value = null
                // The quote is the visible text only, without tags, cut to 30 characters.
                val quoted = parseMessageContent(reply.messageText).cleanText.take(30)
                // Replying to message 42 by Anna that reads "Hello there" with "hi" sends
                // "REPLY_TO[id:42,author:Anna,text:Hello there]hi"; a missing sender name becomes
                // "Аноним".
                val replyText = "REPLY_TO[id:${reply.id},author:${reply.senderName ?: "Аноним"},text:$quoted]$text"
                SendMessageAction(chat, replyText, reply.id, api, prefs, listState, context, lastFetchedId, messagesList, isSending)()
            }
        }
        Unit
    }

    // imePadding lifts the composer above the keyboard, and systemBarsPadding keeps the list clear
    // of the bars.
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        ConversationTopBar(state, chat, onBack, onOpenDetails, onGift = { showGift.value = true })

        val messages = messagesList.value
        // Only messages already loaded can show in the bar; among the pinned ones the comparator's
        // greatest wins.
        val latestPinned = messages.filter { it.isPinned == 1 }.maxWithOrNull(ScrollMessageIdComparator())
        if (latestPinned != null) {
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .clickable { scope.launch { scrollToPinnedMessage(listState, messagesList, latestPinned) } }
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("pinned_bar"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text("Закреплённое сообщение", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
                    Text(messagePreview(latestPinned.messageText), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The same rule as pinning in MessageBubble: anyone in a direct chat, otherwise
                // only managers.
                if (chat.type == "direct" || canManage) {
                    IconButton(
                        onClick = { scope.launch { UnpinLatestMessageTask(api, prefs, chat, latestPinned, context, messagesList).invoke() } },
                        modifier = Modifier.testTag("pinned_bar_unpin")
                    ) { Icon(Icons.Filled.Close, contentDescription = "Открепить") }
                }
            }
        }

        val messageItem = ConversationMessageItem(
            messages, prefs, chat, onViewProfile = { state.viewedProfileId.value = it }, scope, api, context,
            onMentionClick, replyingTo, messageToForward, messagesList, activePhotoUrl
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("messages_list"),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys are message ids, so prepending older pages keeps the visible items in place
                // instead of shifting by index.
                items(
                    count = messages.size,
                    key = ConversationItemKey({ (it as Message).id }, messages),
                    contentType = ConversationItemContentType(ConversationItemDefaultContentType, messages)
                ) { index -> with(messageItem) { invoke(index) } }
            }
            // The spinner shows until the first load ends; the empty text only after that, so an
            // unfinished load never reads as an empty chat.
            if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else if (messages.isEmpty()) Text("Сообщений пока нет", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.outline)
        }

        when {
            // A non-member sees only the join button; mentionJoinAction can flip isMember and
            // reload or open the chat.
            !isMember.value -> Button(
                onClick = {
                    isActionLoading.value = true
                    scope.launch {
                        mentionJoinAction(api, prefs, chat, context, isChannel, onRefreshChats = state::reloadChats,
                            onOpenChat = state::openChat, isMemberState = isMember, isActionLoading = isActionLoading)
                    }
                },
                enabled = !isActionLoading.value,
                modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("join_chat_button")
            ) { Text(if (isChannel) "Подписаться" else "Вступить") }
            // Photos are offered when the chat allows them for members or the viewer manages it; a
            // channel reader who is a member sees neither join nor composer.
            canPost -> Composer(chat.canSendPhotos != 0 || canManage, inputText, replyingTo, isSending.value, isUploading.value,
                onPickPhoto = { photoPicker.launch("image/*") }, onSend = onSend)
        }
    }

    if (showGift.value) SendGiftDialog(state, chat, onDismiss = { showGift.value = false })
    // A non-null message opens the forward dialog, which gets the state to clear it.
    messageToForward.value?.let { ForwardDialog(state, it, scope, api, context, messageToForward) }
    mentionState.value?.let { MentionDialog(state, mentionName.value, it, scope, api, context, onDismiss = { mentionState.value = null }) }
    activePhotoUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { activePhotoUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim)
                    .clickable { activePhotoUrl.value = null }
                    .testTag("full_photo"),
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(model = url, contentDescription = "Фото", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// Reads a picked image, off the main thread, into the multipart part named field (upload_photo.php's
// "photo", the avatars' "avatar"); null when the picker's stream can't be opened.
internal suspend fun readImagePart(context: Context, uri: Uri, field: String): MultipartBody.Part? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // The whole image is read into memory; a provider that yields no stream returns null.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
    // Without a type from the resolver the upload is labelled image/jpeg.
    val type = resolver.getType(uri) ?: "image/jpeg"
    // Field "photo", type "image/png" at time T names the file "photo_T.png"; the "jpg" default
    // applies only when the type has no slash.
    val name = "${field}_${System.currentTimeMillis()}.${type.substringAfter('/', "jpg")}"
    MultipartBody.Part.createFormData(field, name, bytes.toRequestBody(type.toMediaTypeOrNull()))
}

// A mention names a username exactly; a user of that name wins over a chat of that name.
private suspend fun lookUpMention(api: ApiService, userId: Int, name: String): MentionState = try {
    val res = api.search(userId, name)
    // Names are compared ignoring case, so @Bob finds the user "bob".
    val user = res.users.find { it.username.equals(name, ignoreCase = true) }
    val chat = res.chats.find { it.username.equals(name, ignoreCase = true) }
    when {
        // A failed response counts as not found even if its lists hold entries.
        !res.success -> MentionState.NotFound
        user != null -> MentionState.UserFound(user)
        chat != null -> MentionState.ChatFound(chat)
        else -> MentionState.NotFound
    }
} catch (e: Exception) {
    // Any exception, such as a network failure, becomes an Error state with its message or a
    // fallback.
    MentionState.Error(e.localizedMessage ?: "Ошибка сети")
}

@Composable
private fun ConversationTopBar(state: MainState, chat: Chat, onBack: () -> Unit, onOpenDetails: () -> Unit, onGift: () -> Unit) {
    val isDirect = chat.type == "direct"
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("conversation_back")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
        Avatar(chat.title, chat.avatarUrl ?: chat.opponent?.avatarUrl, size = 36)
        Column(
            Modifier.weight(1f)
                .clickable {
                    // In a direct chat the title opens the opponent's profile, and does nothing
                    // when there is no opponent; other chats open the details screen.
                    if (isDirect) chat.opponent?.let { state.viewedProfileId.value = it.id } else onOpenDetails()
                }
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag("conversation_title")
        ) {
            Text(chat.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle shows the @username in direct chats and the member count in groups and
            // channels.
            val subtitle = when (chat.type) {
                "direct" -> chat.opponent?.let { "@${it.username}" } ?: ""
                "channel" -> "Канал · ${chat.membersCount} подписчиков"
                else -> "Группа · ${chat.membersCount} участников"
            }
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Gifts are offered only in direct chats.
        if (isDirect) {
            IconButton(onClick = onGift, modifier = Modifier.testTag("gift_button")) {
                Icon(Icons.Filled.CardGiftcard, contentDescription = "Подарок")
            }
        }
    }
}

@Composable
private fun Composer(
    canSendPhotos: Boolean,
    inputText: MutableState<String>,
    replyingTo: MutableState<Message?>,
    isSending: Boolean,
    isUploading: Boolean,
    onPickPhoto: () -> Unit,
    onSend: () -> Unit
) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        // The reply preview shows only while a reply is pending; its close button drops the reply
        // without touching the typed text.
        replyingTo.value?.let { reply ->
            Row(Modifier.fillMaxWidth().padding(start = 12.dp).testTag("reply_preview"), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text("Ответ ${reply.senderName ?: "Аноним"}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Text(messagePreview(reply.messageText), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { replyingTo.value = null }, modifier = Modifier.testTag("reply_cancel")) {
                    Icon(Icons.Filled.Close, contentDescription = "Отменить ответ")
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A group may take photos away from a member (can_send_photos 0); its staff keep them.
            if (canSendPhotos) {
                IconButton(onClick = onPickPhoto, enabled = !isUploading, modifier = Modifier.testTag("photo_button")) {
                    if (isUploading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Фото")
                }
            }
            OutlinedTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                placeholder = { Text("Сообщение") },
                maxLines = 4,
                modifier = Modifier.weight(1f).testTag("message_input")
            )
            // Sending needs non-blank text and no send in flight.
            IconButton(
                onClick = onSend,
                enabled = !isSending && inputText.value.isNotBlank(),
                modifier = Modifier.testTag("send_button")
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
        }
    }
}

@Composable
private fun ForwardDialog(
    state: MainState,
    forwardMsg: Message,
    scope: kotlinx.coroutines.CoroutineScope,
    api: ApiService,
    context: Context,
    messageToForward: MutableState<Message?>
) {
    // The forwarded text is rebuilt from the parsed content rather than sent as the raw message
    // text.
    val parsed = parseMessageContent(forwardMsg.messageText)
    // A forwarded photo keeps its tag; reply and forward prefixes of the original are dropped.
    val parsedForwardText = (parsed.photoUrl?.let { "PHOTO_MSG[$it]" } ?: "") + parsed.cleanText
    // Channels take posts only from their creator and editors.
    val targets = state.chatsList.value.filter { it.type != "channel" || it.myRole == "creator" || it.myRole == "editor" }
    // Each row gets the rebuilt text and messageToForward, so choosing a target can send and close
    // the dialog.
    val rowContent = ForwardTargetItemContent(targets, forwardMsg, parsedForwardText, scope, api, state.prefs, context, messageToForward)
    AlertDialog(
        onDismissRequest = { messageToForward.value = null },
        title = { Text("Переслать в…") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = targets.size,
                    key = ForwardTargetKey({ (it as Chat).id }, targets),
                    contentType = ForwardTargetContentType(ConversationItemDefaultContentType, targets)
                ) { index ->
                    Box(Modifier.testTag("forward_target_${targets[index].id}")) { rowContent(this@items, index) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { messageToForward.value = null }) { Text("Отмена") } }
    )
}

@Composable
private fun MentionDialog(
    state: MainState,
    name: String,
    mention: MentionState,
    scope: kotlinx.coroutines.CoroutineScope,
    api: ApiService,
    context: Context,
    onDismiss: () -> Unit
) {
    // A chat result is pulled out so the membership state can be keyed on it.
    val found = (mention as? MentionState.ChatFound)?.chat
    // Remembered per found chat, so a new lookup starts from that chat's own membership; any role
    // or isMember true counts as joined.
    val isMemberState = remember(found) { mutableStateOf(found != null && (found.isMember == true || found.myRole != null)) }
    val isActionLoading = remember(found) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("mention_dialog"),
        title = {
            Text(
                when (mention) {
                    is MentionState.UserFound -> mention.user.displayName
                    is MentionState.ChatFound -> mention.chat.title
                    else -> "@$name"
                }
            )
        },
        text = {
            when (mention) {
                // Loading has only a spinner and no buttons but Close.
                MentionState.Loading -> CircularProgressIndicator()
                // Shown both for a failed response and when no exact username match exists.
                MentionState.NotFound -> Text("Пользователь или чат @$name не найден")
                is MentionState.Error -> Text(mention.message, color = MaterialTheme.colorScheme.error)
                is MentionState.UserFound -> Column {
                    Text("@${mention.user.username}", color = MaterialTheme.colorScheme.secondary)
                    mention.user.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
                is MentionState.ChatFound -> Column {
                    val kind = if (mention.chat.type == "channel") "Канал" else "Группа"
                    Text("$kind · ${mention.chat.membersCount} участников", color = MaterialTheme.colorScheme.secondary)
                    mention.chat.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
            }
        },
        confirmButton = {
            when (mention) {
                is MentionState.UserFound -> TextButton(
                    onClick = { onDismiss(); state.viewedProfileId.value = mention.user.id },
                    modifier = Modifier.testTag("mention_profile_button")
                ) { Text("Профиль") }
                is MentionState.ChatFound -> if (isMemberState.value) {
                    // Opens the list's copy of the chat when one has the same id, else the
                    // lookup's copy.
                    TextButton(
                        onClick = { onDismiss(); state.openChat(state.chatsList.value.find { it.id == mention.chat.id } ?: mention.chat) },
                        modifier = Modifier.testTag("mention_open_button")
                    ) { Text("Открыть") }
                } else {
                    val isChannel = mention.chat.type == "channel"
                    TextButton(
                        onClick = {
                            isActionLoading.value = true
                            scope.launch {
                                // A successful join can flip isMemberState, which swaps this
                                // button for Open.
                                mentionJoinAction(api, state.prefs, mention.chat, context, isChannel, onRefreshChats = state::reloadChats,
                                    onOpenChat = state::openChat, isMemberState = isMemberState, isActionLoading = isActionLoading)
                            }
                        },
                        enabled = !isActionLoading.value,
                        modifier = Modifier.testTag("mention_join_button")
                    ) { Text(if (isChannel) "Подписаться" else "Вступить") }
                }
                else -> {}
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } }
    )
}

/**
 * One message; the menu offers only what the role allows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: Message,
    isMine: Boolean,
    onReply: (Message) -> Unit,
    onForward: (Message) -> Unit,
    isChannel: Boolean,
    onViewProfile: (Int) -> Unit,
    onPin: (Message) -> Unit,
    onUnpin: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    myRole: String?,
    chatType: String,
    currentUserId: Int,
    isPowerSaving: Boolean,
    showSignatures: Boolean,
    onMentionClick: (String) -> Unit,
    onPhotoClick: (String) -> Unit
) {
    // Parsed once per recomposition; every part below reads from this result.
    val parsed = parseMessageContent(message.messageText)
    // System messages show as centered grey text with no bubble, menu or animation.
    if (message.isSystem == 1) {
        Text(parsed.cleanText, Modifier.fillMaxWidth().testTag("msg_${message.id}"), fontSize = 12.sp,
            textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.outline)
        return
    }
    val canManage = myRole == "creator" || myRole == "editor"
    // Own messages can always be deleted; others' only by managers outside direct chats.
    val canDelete = isMine || message.senderId == currentUserId || (chatType != "direct" && canManage)
    // Anyone may pin in direct chats, only managers elsewhere.
    val canPin = chatType == "direct" || canManage
    // Channel readers can't reply, since replying needs posting rights there.
    val canReply = !isChannel || canManage
    val pinned = message.isPinned == 1
    val menuOpen = remember { mutableStateOf(false) }

    // Power saving shows the bubble at once; otherwise it fades in and springs up into place.
    val alpha = remember { Animatable(if (isPowerSaving) 1f else 0f) }
    val offsetY = remember { Animatable(if (isPowerSaving) 0f else 60f) }
    // The fade runs in a child coroutine while the slide runs here, so both animate together; a
    // bubble composed anew, e.g. after scrolling out and back, starts again from hidden.
    LaunchedEffect(Unit) {
        if (!isPowerSaving) {
            launch { messageBubbleFadeIn(alpha) }
            messageBubbleSlideIn(offsetY)
        }
    }

    // The animated values are read inside the graphicsLayer block, so each frame redraws the layer
    // without recomposing the bubble.
    Row(
        Modifier.fillMaxWidth().graphicsLayer { this.alpha = alpha.value; translationY = offsetY.value },
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start
    ) {
        Box {
            Column(
                Modifier.widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                    .combinedClickable(onClick = {}, onLongClick = { menuOpen.value = true })
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("msg_${message.id}")
            ) {
                // Others' names show in groups, and in channels only with signatures on; the name
                // opens a profile only in groups and only when a senderId is present.
                if (!isMine && chatType != "direct" && (!isChannel || showSignatures)) {
                    val senderId = message.senderId
                    Text(
                        message.senderName ?: "Аноним",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = if (!isChannel && senderId != null) Modifier.clickable { onViewProfile(senderId) } else Modifier
                    )
                }
                parsed.forwardedAuthor?.let {
                    Text("Переслано от $it", fontSize = 12.sp, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.secondary)
                }
                // The reply header comes from the parsed text first, then from the server's reply
                // fields.
                val replyAuthor = parsed.replyAuthor ?: message.replyToUsername
                val replyText = parsed.replyText ?: message.replyToText?.let { messagePreview(it) }
                if (replyAuthor != null || replyText != null) {
                    Column(
                        Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(replyAuthor ?: "Аноним", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text(replyText ?: "", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // A tap on the thumbnail opens the full-size dialog with that URL.
                parsed.photoUrl?.let { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "Фото",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.padding(vertical = 4.dp).size(width = 240.dp, height = 180.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .clickable { onPhotoClick(url) }
                            .testTag("msg_photo_${message.id}")
                    )
                }
                val clean = parsed.cleanText
                val poll = parsePoll(clean)
                // A poll takes precedence, then a gift tag, then plain text; "GIFT_MSG[Rose]"
                // shows "🎁 Rose", and empty text shows nothing.
                when {
                    poll != null -> PollBlock(message, poll)
                    clean.startsWith("GIFT_MSG[") -> Text("🎁 " + clean.removePrefix("GIFT_MSG[").substringBefore(']'))
                    clean.isNotEmpty() -> MentionText(clean, onMentionClick)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    if (pinned) {
                        Icon(Icons.Filled.PushPin, contentDescription = "Закреплено", modifier = Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(4.dp))
                    }
                    // "2024-05-01 14:30:00" shows as 14:30; a value without a space keeps its
                    // first five characters.
                    Text(message.createdAt.substringAfter(' ').take(5), fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
                    Icon(
                        Icons.Filled.MoreVert,
                        contentDescription = "Действия",
                        modifier = Modifier.padding(start = 4.dp).size(18.dp).clickable { menuOpen.value = true }.testTag("msg_menu_${message.id}"),
                        tint = MaterialTheme.colorScheme.outline
                    )
                }
            }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Wraps each action so the menu closes before the action runs.
                val act = { action: (Message) -> Unit -> { menuOpen.value = false; action(message) } }
                if (canReply) DropdownMenuItem(text = { Text("Ответить") }, onClick = act(onReply))
                // Forwarding is offered for every message, whatever the role.
                DropdownMenuItem(text = { Text("Переслать") }, onClick = act(onForward))
                if (canPin && !pinned) DropdownMenuItem(text = { Text("Закрепить") }, onClick = act(onPin))
                if (canPin && pinned) DropdownMenuItem(text = { Text("Открепить") }, onClick = act(onUnpin))
                if (canDelete) DropdownMenuItem(text = { Text("Удалить") }, onClick = act(onDelete))
            }
        }
    }
}

private val mentionPattern = Regex("(?<![A-Za-z0-9_])@[A-Za-z0-9_]+")

// The text with each @name as a link that reports the name without "@".
@Composable
private fun MentionText(text: String, onMentionClick: (String) -> Unit) {
    val linkStyle = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium))
    // Copies the text between matches as it is and wraps each match in a clickable link, keeping
    // the "@" visible.
    val annotated = buildAnnotatedString {
        var last = 0
        mentionPattern.findAll(text).forEach { match ->
            append(text.substring(last, match.range.first))
            val name = match.value.drop(1)
            withLink(LinkAnnotation.Clickable("mention_$name", linkStyle) { onMentionClick(name) }) { append(match.value) }
            // The match range is inclusive, so the next plain span starts one past its last index.
            last = match.range.last + 1
        }
        append(text.substring(last))
    }
    Text(annotated)
}

@Composable
private fun PollBlock(message: Message, poll: ParsedPoll) {
    val context = LocalContext.current
    // A preferences manager of its own supplies the server address, the user id and the locally
    // stored vote.
    val prefs = remember(context) { PreferencesManager(context) }
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Kept per message id and handed to sendPollVote, which can replace the counts after a vote.
    val serverVotes = remember(message.id) { mutableStateOf(message.pollVotes) }
    // The server's myVote wins; otherwise a stored vote counts only when it is 0 or more.
    val votedIndex = remember(message.id) { mutableStateOf(message.myVote ?: prefs.getPollVote(message.id).takeIf { it >= 0 }) }
    // Votes are keyed by option index as a string: {"0":3,"2":1} with three options gives [3, 0,
    // 1], and a null map gives all zeros.
    val counts = poll.options.indices.map { serverVotes.value?.get(it.toString()) ?: 0 }
    Column(Modifier.widthIn(min = 200.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("📊 ${poll.question}", fontWeight = FontWeight.Bold)
        poll.options.forEachIndexed { idx, option ->
            val chosen = votedIndex.value == idx
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (chosen) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
                    .clickable {
                        scope.launch {
                            // Remembered so the code below can tell whether sendPollVote changed
                            // the chosen option.
                            val before = votedIndex.value
                            sendPollVote(ApiClient.getService(prefs.apiUrl), prefs.userId, message, idx, context, serverVotes, votedIndex)
                            // Without the server the vote went to the preferences only; show it from there.
                            if (votedIndex.value == before) prefs.getPollVote(message.id).takeIf { it >= 0 }?.let { votedIndex.value = it }
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("poll_option_${message.id}_$idx")
            ) {
                Text((if (chosen) "✓ " else "") + option, Modifier.weight(1f))
                Text(counts[idx].toString(), fontWeight = FontWeight.Bold)
            }
        }
        // The total is the sum of the per-option counts shown above.
        Text("Голосов: ${counts.sum()}", fontSize = 11.sp, color = MaterialTheme.colorScheme.outline)
    }
}
