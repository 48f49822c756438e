/*
 * Springs the Y offset animation to zero; damping 0.75 is below 1, so it overshoots slightly
 * before settling.
 */
package com.example.ui.main

import androidx.compose.animation.core.spring

internal suspend fun messageBubbleSlideIn(animOffsetY: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) = animOffsetY.animateTo(
    0f,
    animationSpec = spring(
        dampingRatio = 0.75f,
        stiffness = 200f
    )
)
