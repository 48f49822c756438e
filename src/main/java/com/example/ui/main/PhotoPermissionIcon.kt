/*
 * Draws a camera icon whose tint shows a member's photo permission: the theme's primary color when
 * allowed, and the outline color at 40% opacity when not.
 */
package com.example.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun PhotoPermissionIcon(isAllowed: Boolean) {
    Icon(
        Icons.Default.CameraAlt,
        contentDescription = "Разрешить отправку фото",
        tint = if (isAllowed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(
            alpha = 0.4f
        )
    )
}
