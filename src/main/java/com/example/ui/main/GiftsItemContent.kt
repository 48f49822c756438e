/*
 * Renders one gift of a lazy list by index as a card 110dp wide with 12dp corners, and
 * GiftCardContent draws the card's inside.
 */
package com.example.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.Gift

internal class GiftsItemContent(
    private val items: List<Gift>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val gift = items[index]
        // The background is the theme's surfaceVariant and the 1dp border is getRarityColor of the
        // gift's rarity, both at 0.4 alpha, so gifts of the same rarity share an outline colour.
        Card(
            modifier = Modifier.width(110.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                    alpha = 0.4f
                )
            ),
            border = BorderStroke(
                1.dp,
                getRarityColor(gift.rarity).copy(alpha = 0.4f)
            )
        ) {
            GiftCardContent(gift = gift)
        }
    }
}
