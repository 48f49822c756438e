/*
 * Shows one row of a lazy list as a card. The row index picks a command and description pair from
 * items. That pair and the shared commandsList state are then passed to BotSettingsCardContent,
 * which draws the card's contents.
 */
package com.example.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Renders one entry of items as a card. Every card gets the same commandsList state
 * object.
 */
class BotSettingsItemContent(
    private val items: List<Pair<String, String>>,
    private val commandsList: MutableState<List<Any>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be in 0 until items.size or this throws, so callers must take indices from
        // this same items list.
        val pair = items[index]
        val command = pair.first
        val description = pair.second

        // The container colour is the theme's surfaceVariant at half opacity, so it follows the
        // current colour scheme.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        ) {
            BotSettingsCardContent(command, description, commandsList)
        }
    }
}
