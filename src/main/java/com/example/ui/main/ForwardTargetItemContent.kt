/*
 * Draws one entry of a lazy list of forward targets as a clickable rounded row with a chat icon
 * and the chat title. The list calls invoke with an index. invoke looks up that chat in items and
 * builds a ForwardMessageAction for it. That action is remembered and becomes the row's onClick.
 * Every row gets the same message, parsed text, API, preferences, context and messageToForward
 * state, so only the chat differs between rows.
 */
package com.example.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One chat row in the forward target list; tapping it forwards the message to that chat.
internal class ForwardTargetItemContent(
    private val items: List<com.example.data.Chat>,
    private val forwardMsg: com.example.data.Message,
    private val parsedForwardText: String,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val api: com.example.data.ApiService,
    private val prefs: com.example.data.PreferencesManager,
    private val context: android.content.Context,
    private val messageToForward: androidx.compose.runtime.MutableState<com.example.data.Message?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // The action is rebuilt only when one of these keys changes. messageToForward is not a
        // key, so a different state object alone keeps the old action.
        val onClick = remember(forwardMsg, parsedForwardText, item, coroutineScope, api, prefs, context) {
            ForwardMessageAction(
                forwardMsg = forwardMsg,
                parsedForwardText = parsedForwardText,
                chat = item,
                coroutineScope = coroutineScope,
                api = api,
                prefs = prefs,
                context = context,
                messageToForward = messageToForward,
            )
        }
        // Modifier order matters here. clip comes before background and clickable, so both the
        // fill and the ripple follow the 12dp corners. padding comes last, so the padded area is
        // still part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.background)
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the title text next to it already names
            // the row.
            Icon(
                imageVector = Icons.Default.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(8.dp))
            // A chat with a null title is shown as "Диалог".
            Text(
                text = item.title ?: "Диалог",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
