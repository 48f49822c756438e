/*
 * Asks the server to spin the wheel, turns the returned sector into a rotation angle and animates
 * the wheel there, then writes the new balance, cooldown and win message into the caller's Compose
 * state. A failed reply or an exception only sets the message. The finally block clears the
 * spinning flag on every path.
 */
package com.example.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.example.data.ApiService
import com.example.data.PreferencesManager

internal suspend fun spinWheel(
    api: ApiService, 
    prefs: PreferencesManager, 
    wheelRotation: Animatable<Float, AnimationVector1D>, 
    localBalance: MutableState<Float>, 
    wheelCooldownSec: MutableState<Int>, 
    wheelWinMessage: MutableState<String?>, 
    isSpinningWheel: MutableState<Boolean>
) {
    try {
        val response = api.zpAction(prefs.userId, mapOf("action" to "wheel_spin"))
        if (response.success) {
            val sectorResult = response.sectorIndex ?: 5
            val winningZp = response.winValue ?: 0f
            
            // Six sectors; spin five full turns and stop with the won sector's center at 270°.
            val sweepAngle = 360f / 6
            // For sector 2 the center is 2*60+30 = 150°, the target is 270−150 = 120° and the
            // final rotation is 1800+120 = 1920°. The default sector 5 gives 330°, then −60° and
            // 1740°.
            val centerAngle = (sectorResult * sweepAngle) + (sweepAngle / 2)
            val requiredTarget = 270f - centerAngle
            val baseRotationSpins = 360f * 5
            val finalRotation = (baseRotationSpins + requiredTarget)
            
            // Resetting to 0 makes every spin start from the same angle, so it always makes five
            // full turns.
            wheelRotation.snapTo(0f)
            wheelRotation.animateTo(
                targetValue = finalRotation,
                animationSpec = tween(durationMillis = 3000, easing = FastOutSlowInEasing)
            )
            
            // animateTo suspends until the wheel stops, so these updates appear only after the
            // animation ends.
            localBalance.value = response.zenPoints ?: localBalance.value
            // Without a server value the cooldown is 4*3600 = 14400 seconds.
            wheelCooldownSec.value = response.wheelCooldown ?: 4 * 3600
            wheelWinMessage.value = "🎉 Поздравляем! Вы получили +${"%.2f".format(winningZp)} zP!"
        } else {
            wheelWinMessage.value = response.message ?: "Ошибка"
        }
    } catch (e: Exception) {
        wheelWinMessage.value = "Ошибка подключения: ${e.localizedMessage}"
    } finally {
        isSpinningWheel.value = false
    }
}
