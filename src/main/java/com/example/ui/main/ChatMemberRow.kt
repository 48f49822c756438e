/*
 * Adds one lazy-list item per chat member, showing the display name, the username and a coloured
 * role badge, plus action buttons for members the current user may manage. Tapping a row passes
 * that member to onViewProfile. Which buttons appear depends on chat.type, chat.myRole,
 * chat.creatorId, prefs.userId and the member's own role. Click handlers come from
 * PhotoPermissionLauncher, removeEditorAction, SetMutingMemberClick and RemoveMemberClick, which
 * receive the caller-owned isLoadingMembers, membersList and mutingMember states.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.ImageNotSupported
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ApiService
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is a LazyListScope extension, so it must be called inside a lazy list's content block, and
 * it emits one item per entry of items.
 */
fun LazyListScope.ChatMemberRow(
    items: List<ChatMember>,
    onViewProfile: (ChatMember) -> Unit,
    prefs: PreferencesManager,
    chat: Chat,
    coroutineScope: CoroutineScope,
    api: ApiService,
    context: Context,
    isLoadingMembers: MutableState<Boolean>,
    membersList: MutableState<List<ChatMember>>,
    mutingMember: MutableState<ChatMember?>
) {
    items(items) { m ->
        val onRowClick = remember(onViewProfile, m) { { onViewProfile(m) } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onRowClick).testTag("member_row_${m.id}"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(m.displayName, fontSize = 13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(m.username, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                    Spacer(Modifier.width(6.dp))
                    // The "editor" label depends on the chat: groups show the moderator label and
                    // other chat types show the editor label. Any other role, including an unknown
                    // one, gets the participant label.
                    val roleText = when (m.role) {
                        "creator" -> "Создатель"
                        "editor" -> if (chat.type == "group") "Модератор" else "Редактор"
                        else -> "Участник"
                    }
                    // Creators get red and everyone else gets blue; the badge background uses the
                    // same colour at 12% alpha.
                    val roleColor = if (m.role == "creator") Color(0xFFEF5350) else Color(0xFF42A5F5)
                    Text(
                        roleText, color = roleColor, fontSize = 9.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        modifier = Modifier.background(roleColor.copy(0.12f), RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                }
            }
            val isMe = m.id == prefs.userId
            // The current user counts as creator if either their role in the chat says so or the
            // chat's creatorId equals the stored userId.
            val isCreator = (chat.myRole == "creator") || (chat.creatorId == prefs.userId)
            // Leaving the Row lambda here keeps the name column but drops every button. Buttons
            // are hidden on the user's own row and shown otherwise only to a creator, or to an
            // editor looking at a plain member. For example, an editor viewing another editor or
            // the creator gets no buttons.
            if (isMe || !(isCreator || (chat.myRole == "editor" && m.role != "creator" && m.role != "editor"))) return@Row
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (chat.type == "group" || chat.type == "channel") {
                // Only the value 1 counts as allowed; 0, null or any other value shows the
                // forbidden icon.
                val canSend = m.canSendPhotos == 1
                val sendLabel = if (canSend) "Фото разрешено" else "Запретить фото"
                // canSend is a key, so the handler is rebuilt once a refreshed membersList changes
                // the member's flag.
                val onTogglePhoto: () -> Unit = remember(coroutineScope, canSend, api, prefs, chat, m, context) {
                    PhotoPermissionLauncher(coroutineScope, canSend, api, prefs, chat, m, context, isLoadingMembers, membersList)
                }
                IconButton(onClick = onTogglePhoto, modifier = Modifier.testTag("toggle_photo_permission_${m.id}")) {
                    Icon(if (canSend) Icons.Outlined.Image else Icons.Outlined.ImageNotSupported, contentDescription = sendLabel, tint = if (canSend) Color(0xFF00E676) else MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                }
            }
            // Demotion is offered only in channels and only for members whose role is editor.
            if (chat.type == "channel" && m.role == "editor") {
                val onEditor: () -> Unit = remember(coroutineScope, api, prefs, chat, m, context) {
                    { coroutineScope.launch { removeEditorAction(api, prefs, chat, m, context, coroutineScope, isLoadingMembers, membersList) }; Unit }
                }
                TextButton(onClick = onEditor) {
                    Text("Разжаловать", color = MaterialTheme.colorScheme.error, fontSize = 10.sp)
                }
            }
            if (chat.type == "group") {
                // A missing muteUntil is treated as 0, meaning not muted.
                val muteUntil = m.muteUntil ?: 0L
                // -1 counts as muted with no end time; otherwise the value is compared with the
                // current time in milliseconds. For example, muteUntil = now + 60000 shows the
                // muted icon. The check runs only during composition, so an expired mute is shown
                // as muted until the row recomposes.
                val isMuted = muteUntil == -1L || muteUntil > System.currentTimeMillis()
                // Keyed only on m; the handler receives mutingMember, the state the caller shares
                // for muting.
                val onMute = remember(m) { SetMutingMemberClick(m, mutingMember) }
                IconButton(onClick = onMute, modifier = Modifier.testTag("mute_member_${m.id}")) {
                    Icon(if (isMuted) Icons.Outlined.VolumeOff else Icons.Outlined.Mic, contentDescription = "Mute", tint = if (isMuted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                }
            }
            // The remove button appears in every chat type for any member who passed the check
            // above.
            val onKick: () -> Unit = remember(coroutineScope, api, prefs, chat, m, context) {
                RemoveMemberClick(coroutineScope, api, prefs, chat, m, context, isLoadingMembers, membersList)
            }
            IconButton(onClick = onKick, modifier = Modifier.testTag("kick_member_${m.id}")) {
                Icon(Icons.Outlined.DeleteForever, contentDescription = "Исключить", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
            }
            }
        }
    }
}
