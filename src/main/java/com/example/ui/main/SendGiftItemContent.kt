/*
 * Renders one row of a lazy gift list as a clickable card that sends the gift when tapped. invoke
 * reads the CatalogGift at the given index and builds a card with its name, the remaining count
 * for limited gifts, and its price. A tap launches a coroutine on the supplied scope that calls
 * api.sendGift, shows the outcome in a toast, calls onGiftSent on success, and sets the shared
 * isSendingGift flag around the call. The MutableState fields belong to the caller: this class
 * reads selectedMember, giftStocks and the three counters, and writes only isSendingGift.
 */
package com.example.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.data.ApiService
import com.example.data.CatalogGift
import com.example.data.Chat
import com.example.data.GiftStock
import com.example.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the gift list, the dependencies needed for sending, and caller-owned Compose state, so one
 * instance can render any index of items.
 */
class SendGiftItemContent(
    private val items: List<CatalogGift>,
    private val coroutineScope: CoroutineScope,
    private val api: ApiService,
    private val prefs: PreferencesManager,
    private val chat: Chat,
    private val context: Context,
    private val onGiftSent: () -> Unit,
    private val selectedMember: MutableState<Chat?>,
    private val isSendingGift: MutableState<Boolean>,
    private val giftStocks: MutableState<Map<String, GiftStock>>,
    private val ghostLeft: MutableState<Int?>,
    private val beachLeft: MutableState<Int?>,
    private val starfallLeft: MutableState<Int?>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws before anything is drawn.
        val gift = items[index]
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = selectedMember.value != null && !isSendingGift.value) {
                    coroutineScope.launch {
                        // Set before the network call so recomposition disables the cards and a
                        // second tap cannot start another send.
                        isSendingGift.value = true
                        // Sends gift.giftCode for chat; the result is a Kotlin Result whose
                        // failure carries the exception.
                        val giftRes = api.sendGift(prefs, chat, gift.giftCode)
                        if (giftRes.isSuccess) {
                            Toast.makeText(context, "Подарок успешно отправлен!", Toast.LENGTH_SHORT).show()
                            // onGiftSent runs only after a successful send, once the toast has
                            // been queued.
                            onGiftSent()
                        } else {
                            // The template prints "null" when the failure has no message.
                            Toast.makeText(context, "Ошибка: ${giftRes.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                        }
                        // Cleared after either outcome so the cards become clickable again.
                        isSendingGift.value = false
                    }
                }
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // remaining is null when giftStocks has no entry for this giftCode.
                val remaining = giftStocks.value[gift.giftCode]?.left
                // Without a stock entry, limited gifts fall back to the locally tracked counters
                val displayName = if (gift.isLimited == 1) {
                    // For example, a limited gift whose stock entry has left = 3 shows its name
                    // followed by 3.
                    if (remaining != null) "${gift.name} (Остаток: $remaining)"
                    else {
                        // Only starfall, ghost and beach have local counters, and a counter that
                        // is still null shows its fixed default; for example, starfall with
                        // starfallLeft null shows 10. Other limited codes show the bare name.
                        when (gift.giftCode) {
                            "starfall" -> "${gift.name} (Остаток: ${starfallLeft.value ?: 10})"
                            "ghost" -> "${gift.name} (Остаток: ${ghostLeft.value ?: 20})"
                            "beach" -> "${gift.name} (Остаток: ${beachLeft.value ?: 50})"
                            else -> gift.name
                        }
                    }
                } else gift.name

                Text(
                    text = displayName,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color(0xFF111827)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = String.format("%.2f ⭐", gift.price),
                            fontSize = 11.sp,
                            color = Color(0xFF111827),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
