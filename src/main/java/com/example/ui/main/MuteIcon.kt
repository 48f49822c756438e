/*
 * Holds a mute flag and, when invoked inside composition, draws a block icon tinted with the
 * theme's error color if muted or its outline color if not.
 */
package com.example.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

class MuteIcon(
    private val isCurrentlyMuted: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Block,
            contentDescription = "Ограничить",
            tint = if (isCurrentlyMuted) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.outline
            }
        )
    }
}
