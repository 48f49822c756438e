/*
 * Suspends while the alpha animation fades to fully opaque over 250 milliseconds, speeding up fast
 * and slowing gently.
 */
package com.example.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun messageBubbleFadeIn(animAlpha: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) = animAlpha.animateTo(
    1f,
    tween(250, easing = FastOutSlowInEasing)
)
